/*
 * Builds a list of popular pops from the pop groups instead of making its own request: call() runs
 * GetPopGroups, which may be served from its cache, collects the pops flagged popular and sorts
 * them. call() does not go through getURL() or parse(), and it returns null, so the result is read
 * through getResult().
 */
package com.melvinor.api.content;

import android.content.Context;

import com.melvinor.api.APIGetMethod;
import com.melvinor.common.data.Pop;
import com.melvinor.common.data.PopGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GetPopularPops extends APIGetMethod {
	private ArrayList<Pop> mPops;
		
	public GetPopularPops(Context context) {
		super(context);
		mPops = new ArrayList<Pop>();
	}
		
	public ArrayList<Pop> getResult() {
		return mPops;
	}

	@Override
	protected String getURL() {
		return null;
	}

	@Override
	protected boolean parse(String doc) {
		return false;
	}

	@Override
	public String call() { 
		GetPopGroups getPacks = new GetPopGroups(getContext());
		getPacks.call();
		ArrayList<PopGroup> groups = getPacks.getResult();
		
		for (PopGroup group : groups) {
			for (Pop pop : group.getPops()) {
				if (pop.isPopular()) {
					boolean exists = false;
					// A pop that appears in several groups is kept once, as its first occurrence.
					for (int i = 0; (!exists) && (i < mPops.size()); i++) {
						if (mPops.get(i).getId() == pop.getId()) {
							exists = true;
						}
						else {
							exists = false;
						}
					}
					
					if (!exists) {
						mPops.add(pop);
					}
				}
			}
		}
		
		Collections.sort(mPops, new Comparator<Pop> () {
			@Override
			public int compare(Pop pop1, Pop pop2) {
				// Descending: popular orders 5, 9, 1 come out as 9, 5, 1.
				return pop1.getPopularOrder() < pop2.getPopularOrder() ? 1 : pop1.getPopularOrder() > pop2.getPopularOrder() ? -1 : 0;
			}
			
		});
		
		return null;
	}		
}
