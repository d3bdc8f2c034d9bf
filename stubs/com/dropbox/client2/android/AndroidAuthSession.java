/*
 * Stand-in for the Dropbox SDK 1.x (see DropboxAPI), with a plain stand-in sign-in:
 * startAuthentication succeeds at once, and finishAuthentication issues a new token pair.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidAuthSession implements Session {
	private static final Set<String> ISSUED = ConcurrentHashMap.newKeySet();
	private AccessTokenPair accessTokenPair;
	private boolean authenticated;

	/**
	 * Both arguments are ignored, so any token pair this class issued counts as linked, whatever
	 * the app key or access type.
	 */
	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
	}

	public void setAccessTokenPair(AccessTokenPair pair) {
		accessTokenPair = pair;
	}

	@Override
	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public void startAuthentication(Context context) {
		authenticated = true;
	}

	public boolean authenticationSuccessful() {
		return authenticated;
	}

	public String finishAuthentication() {
		if (!authenticated) {
			throw new IllegalStateException("not authenticated");
		}
		accessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		ISSUED.add(accessTokenPair.key + "&" + accessTokenPair.secret);
		authenticated = false;
		return accessTokenPair.key;
	}

	public static boolean issued(AccessTokenPair pair) {
		return pair != null && ISSUED.contains(pair.key + "&" + pair.secret);
	}
}
