/*
 * Contract for reading contacts as Ucis, turning them into Friend entries and supplying self Uci
 * and default password.
 */
package com.calrinex;

import android.content.Context;

import java.util.List;
import java.util.Set;

public interface DeviceAccessor {
	void initialize(Context context);
	Set<Uci> getUcisFromContacts();
	List<Friend> getFriendsFromUcis(Set<Uci> ucis);
	Friend getFriendFromUci(Uci uci);
	Uci getSelfUci();
	String getDefaultPassword();
}
