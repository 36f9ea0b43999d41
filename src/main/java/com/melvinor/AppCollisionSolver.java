/*
 * Finds apps from a fixed list of three package names that are installed and that the user has not
 * yet marked as solved. Each package's solved flag is a boolean preference whose key is a shared
 * prefix plus the package name. Once setSolved has run for a package, that package drops out of
 * every later check.
 */
package com.melvinor;

import android.content.Context;

import com.melvinor.common.Pref;
import com.melvinor.utils.AppsUtils;

import java.util.ArrayList;

public class AppCollisionSolver 
{
	private PopsApp mApp = null;
	
	private static final String PREF_APP_COLLISION_SOLVED = "app_collision_solved_";
	
	public AppCollisionSolver(Context context)
	{
		mApp = PopsApp.getInstance(context);
	}
	
	public void sendStats()
	{
		getCollideApps();
	}
	
	public boolean hasCollidingApps()
	{
		String[] packages = new String[]
							{
								"com.jb.gosms",
								"com.handcent.nextsms",
								"com.p1.chompsms"
							};
		int i;
		boolean hasCollisionApps = false;
		// Stops at the first package that collides, so the answer is true as soon as one
		// installed, unsolved package is found.
		for (i = 0; i < packages.length; i++)
		{
			if (checkAppCollision(packages[i]))
			{
				hasCollisionApps = true;
				break;
			}
		}
		
		return hasCollisionApps;
	}
	
	public ArrayList<String> getCollideApps() 
	{
		ArrayList<String> retVal = new ArrayList<String>();
		String[] packages = new String[]
							{
								"com.jb.gosms",
								"com.handcent.nextsms",
								"com.p1.chompsms"
							};
		int i;
		for (i = 0; i < packages.length; i++)
		{
			if (checkAppCollision(packages[i]))
			{
				retVal.add(packages[i]);
			}
		}
		return retVal;
	}

	public void setSolved(String packageName)
	{
		Pref.setPrefBoolean(getAppCollisionSolvePref(packageName), true);
	}
	
	private boolean checkAppCollision(String packageName) 
	{
		boolean retVal = false;
		if (AppsUtils.isAppExists(mApp, packageName) && !isSolved(packageName))
		{
			retVal = true;
		}
		return retVal;
	}

	private boolean isSolved(String packageName)
	{
		return Pref.getPrefBoolean(getAppCollisionSolvePref(packageName));
	}

	private String getAppCollisionSolvePref(String packageName)
	{
		// For example, com.p1.chompsms gives the key app_collision_solved_com.p1.chompsms.
		return PREF_APP_COLLISION_SOLVED + packageName;
	}
}
