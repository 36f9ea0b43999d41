/*
 * A last-in, first-out stack of State values.
 */
package com.melvinor.common.stats;

import java.util.Stack;

public class StateTracker {

    private Stack<State> mStack;


    public StateTracker() {
        mStack = new Stack<>();
    }

    public void pushState(State state) {
        mStack.push(state);
    }

    /**
     * Stack.pop throws EmptyStackException when nothing has been pushed.
     */
    public State popState() {
        return mStack.pop();
    }

    public static enum State {E_OPEN_LOG}


}
