/*
 * Stands in for device access during development: a fixed own phone UCI, two contact UCIs "test1"
 * and "test2", a fixed default password, and friend lookups matched against those two.
 */
package com.calrinex;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

// ゲームコード開発用のDeviceAccessor
// =======================================================================================
/* package */final class MockDeviceAccessor implements DeviceAccessor {

	@Override
	public void initialize(Context context) {
	}

	@Override
	public Uci getSelfUci() {
		return Uci.phone("03-0000-0000");
	}

	@Override
	public Set<Uci> getUcisFromContacts() {

		Set<Uci> set = new HashSet<Uci>();
		set.add(Uci.phone("test1"));
		set.add(Uci.phone("test2"));
		return set;
	}

	@Override
	public String getDefaultPassword() {

		return "password";
	}

	@Override
	public Friend getFriendFromUci(Uci uci) {
		
		Friend f = new Friend();
		
		// A Friend comes back for any uci; only the two test contacts get a display name.
		if (uci.equals(Uci.phone("test1"))) {
			f.setDisplayName("test1"); 
		}
		else if (uci.equals(Uci.phone("test2"))) {
			f.setDisplayName("test2"); 
		}

		return f;
	}
	
	@Override
	public List<Friend> getFriendsFromUcis(Set<Uci> ucis) {
		return null;
	}
}
