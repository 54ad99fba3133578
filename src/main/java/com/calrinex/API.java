/*
 * Wraps each server endpoint in a static call that builds form fields, posts them and turns the
 * reply into an APIResponse. Most calls hand their fields to send, which sets the access-token
 * header when one is given, applies the shared timeouts, posts a UTF-8 form body and maps a 5xx
 * status or an exception to a CalrinexError. The image calls build their own request so they can
 * post a PNG body or read the reply as bytes. Each call creates and shuts down its own
 * DefaultHttpClient, so no connection state is shared between calls, and each call blocks until
 * the reply has been read.
 */
package com.calrinex;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Package-private and final with only static members, so code in com.calrinex calls it without an
 * instance.
 */
final class API {
	/**
	 * force goes out as the literal "force" when true and as an empty string when false.
	 */
	static APIResponse register(String id, String password, boolean force, String gameKey, String gameToken, String regId){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("gameKey", gameKey));
		params.add(new BasicNameValuePair("gameToken", gameToken));
		params.add(new BasicNameValuePair("pushId", regId));
		params.add(new BasicNameValuePair("platform", "android"));
		params.add(new BasicNameValuePair("force", force ? "force" : ""));
		// Goes through the two-argument send, so no access-token header is set; the credentials
		// and game key travel in the form body instead.
		return send(Config.urlAPIRegister(), params);
	}
	
	/**
	 * Sends only the push id and the fixed platform; the account is identified by the access-token
	 * header, not by a form field.
	 */
	static APIResponse registerDevice(String regId, String accessToken){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pushId", regId));
		params.add(new BasicNameValuePair("platform", "android"));
		return send(Config.urlAPIRegisterDevice(), params, accessToken);
	}
	
	static APIResponse login(String id, String password, String gameKey, String gameToken, String regId, String changePasswordCode){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("gameKey", gameKey));
		params.add(new BasicNameValuePair("gameToken", gameToken));
		params.add(new BasicNameValuePair("pushId", regId));
		params.add(new BasicNameValuePair("platform", "android"));
		// The changePasswordCode field is left out entirely when null, whereas register always
		// sends its force field, even as an empty value.
		if (changePasswordCode != null){
			params.add(new BasicNameValuePair("changePasswordCode", changePasswordCode));
		}
		
		return send(Config.urlAPILogin(), params);
	}
	
	public static APIResponse verifyPhoneNumber(String phoneNumber, String gameKey, String gameToken){
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("phoneNumber", phoneNumber));
		nvps.add(new BasicNameValuePair("gameKey", gameKey));
		nvps.add(new BasicNameValuePair("gameToken", gameToken));
		// Sent without a token header, like register and login.
		return send(Config.verifyPhoneNumber(), nvps);
	}
	
	public static APIResponse fetchChangePasswordCode(String uci, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("uci", uci));
		return send(Config.passwordChangeCode(), nvps, accessToken);
		
	}
	
	/**
	 * Sends the same fields as register plus code and phoneNumber, with uci going out under the id
	 * field, and no token header.
	 */
	public static APIResponse registerPhoneNumberWithSecret(String uci, String password, String code, String phonenumber, boolean force, String gameKey, String gameToken, String regId) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("id", uci));
		nvps.add(new BasicNameValuePair("password", password));
		nvps.add(new BasicNameValuePair("code", code));
		nvps.add(new BasicNameValuePair("phoneNumber", phonenumber));
		nvps.add(new BasicNameValuePair("gameKey", gameKey));
		nvps.add(new BasicNameValuePair("gameToken", gameToken));
		nvps.add(new BasicNameValuePair("pushId", regId));
		nvps.add(new BasicNameValuePair("platform", "android"));
		nvps.add(new BasicNameValuePair("force", force ? "force" : ""));
		return send(Config.registerPhoneNumberBySecret(), nvps);
		
	}
	
	/**
	 * Both values are in milliseconds: 30000 allows 30 seconds to connect and 60000 allows 60
	 * seconds without data while reading. They are set on the request's own params, so they affect
	 * only this request; fetchBanner sets the same values inline because it builds an HttpGet.
	 */
	private static void setTimeout(HttpPost post) {
		HttpConnectionParams.setConnectionTimeout(post.getParams(), 30000);
		HttpConnectionParams.setSoTimeout(post.getParams(), 60000);
	}
	
	public static APIResponse updateGraph(Set<Uci> ucis, String accessToken){
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The set is flattened into one comma-separated field by ucis2Str.
		nvps.add(new BasicNameValuePair("ucis", ucis2Str(ucis)));
		return send(Config.urlUpdateGraph(), nvps, accessToken);
	}
	
	/**
	 * Joins each Uci's toString with commas in the set's iteration order, so two entries x and y
	 * give "x,y" and an empty set gives an empty string; the first flag keeps a comma off the
	 * front.
	 */
	private static String ucis2Str(Set<Uci> ucis) {
		StringBuilder ret = new StringBuilder();
		boolean first = true;
		for(Uci u : ucis){
			if(!first){
				ret.append(',');
			}else{
				first = false;
			}
			ret.append(u.toString());
		}
		return ret.toString();
	}

	public static APIResponse fetchFriends(String accessToken) {
		// Posts an empty form, so the token header is the only input the server receives.
		return send(Config.urlFetchFriends(), new ArrayList<NameValuePair>(), accessToken);
	}

	
	/**
	 * Sends period as the type field along with stage, and posts to the global ranking URL rather
	 * than the stage URL that the two-argument overload uses.
	 */
	public static APIResponse fetchRankingStage(String stage, String period, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("type", period));
		nvps.add(new BasicNameValuePair("stage", stage));
		return send(Config.urlFetchRankingGlobal(), nvps, accessToken);
	}
	
	public static APIResponse fetchRanking(String type, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("type", type));
		return send(Config.urlFetchRanking(), nvps, accessToken);
	}
	
	/**
	 * Sends only the stage field, to the stage ranking URL.
	 */
	public static APIResponse fetchRankingStage(String stage, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("stage", stage));
		return send(Config.urlFetchRankingStage(), nvps, accessToken);
	}
	
	public static APIResponse friendLastScores(String stage, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("stage", stage));
		return send(Config.urlFriendLastScores(), nvps, accessToken);
	}
	
	public static APIResponse addCommentToLastScore(String comment, String stage, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("stage", stage));
		nvps.add(new BasicNameValuePair("comment", comment));
		return send(Config.urlAddCommentToLastScore(), nvps, accessToken);
	}
	
	/**
	 * score goes out as its decimal text, so 1200 becomes "1200"; result is always the literal
	 * global, json is sent as object and enc as auth.
	 */
	public static APIResponse sendScore(int score,String code, String stage, String json, String enc, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("score", String.valueOf(score)));
		nvps.add(new BasicNameValuePair("code", code));
		nvps.add(new BasicNameValuePair("stage", stage));
		nvps.add(new BasicNameValuePair("result", "global"));
		nvps.add(new BasicNameValuePair("object", json));
		nvps.add(new BasicNameValuePair("auth", enc));
		return send(Config.urlSendScore(), nvps, accessToken);
	}
	
	public static APIResponse updateDisplayName(String displayName, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// displayName is a String, so this picks String.valueOf(Object), which turns a null name
		// into the text null instead of failing.
		nvps.add(new BasicNameValuePair("displayName", String.valueOf(displayName)));
		return send(Config.urlUpdateDisplayName(), nvps, accessToken);
	}

	/**
	 * Posts the bitmap as a raw PNG request body rather than as form fields, and reads the reply
	 * as text like send does.
	 */
	public static APIResponse updateIcon(Bitmap icon, String accessToken) {
		try {
			HttpPost method = new HttpPost(Config.urlUpdateIcon());
			setTimeout(method);
			method.setHeader("x_calrinex_access_token", accessToken);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();   
			// PNG is lossless, so the quality argument 90 does not change the output; the whole
			// encoded image is held in memory before sending.
			icon.compress(Bitmap.CompressFormat.PNG, 90, bos);   
			byte[] imageData = bos.toByteArray();
			ByteArrayEntity entity = new ByteArrayEntity(imageData);
			method.setEntity(entity);
			HttpResponse res = httpclient.execute(method);
			// The body is read before the connection manager shuts down, since shutdown closes the
			// connection the entity streams from.
			String data = EntityUtils.toString(res.getEntity());
			int status = res.getStatusLine().getStatusCode();
			httpclient.getConnectionManager().shutdown();
			// Only a 5xx status counts as a failure; any lower status, including 4xx, comes back
			// as ordinary text with error None.
			if (status >= 500){
				return new APIResponse(CalrinexError.ServerFailed, data);
			}
			return new APIResponse(data);
			
		} catch (ClientProtocolException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.InvalidAPIParameter, e.getMessage());
		} catch (IOException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.ServerTooBusy, e.getMessage());
		}
	}
	
	/**
	 * calrinexId is appended as the final path segment exactly as given. The result comes back as
	 * binary unless the status is 5xx.
	 */
	public static APIResponse fetchIcon(String calrinexId, String accessToken) {
		try {
			HttpPost method = new HttpPost(Config.urlFetchIcon() + "/" + calrinexId);
			setTimeout(method);
			method.setHeader("x_calrinex_access_token", accessToken);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse res = httpclient.execute(method);
			// The whole reply is read as bytes before the status is checked.
			byte[] data = EntityUtils.toByteArray(res.getEntity());
			httpclient.getConnectionManager().shutdown();
			int status = res.getStatusLine().getStatusCode();
			httpclient.getConnectionManager().shutdown();
			// A 5xx reply becomes an error with empty text, so the server's error body is dropped.
			if (status >= 500){
				return new APIResponse(CalrinexError.ServerFailed, "");
			}
			// EntityUtils.toByteArray returns null when the entity has no content stream; that
			// case becomes an empty array, so callers get a binary response either way.
			if (data == null){
				return new APIResponse(new byte[0]);
			}
			return new APIResponse(data);
			
		} catch (ClientProtocolException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.InvalidAPIParameter, e.getMessage());
		} catch (IOException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.ServerTooBusy, e.getMessage());
		}
	}
	
	public static APIResponse fetchAppBanner(String appId, String aspect, String accessToken) {
		try {
			// appId and aspect are appended unencoded as two path segments in that order, giving
			// the base URL, then /appId, then /aspect.
			HttpPost method = new HttpPost(Config.urlFetchAppBanner() + "/" + appId + "/" + aspect);
			setTimeout(method);
			method.setHeader("x_calrinex_access_token", accessToken);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse res = httpclient.execute(method);
			byte[] data = EntityUtils.toByteArray(res.getEntity());
			int status = res.getStatusLine().getStatusCode();
			httpclient.getConnectionManager().shutdown();
			if (status >= 500){
				return new APIResponse(CalrinexError.ServerFailed, "");
			}
			httpclient.getConnectionManager().shutdown();
			if (data == null){
				return new APIResponse(new byte[0]);
			}
			return new APIResponse(data);
			
		} catch (ClientProtocolException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.InvalidAPIParameter, e.getMessage());
		} catch (IOException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.ServerTooBusy, e.getMessage());
		}
	}
	
	public static APIResponse fetchBanner(String url, String accessToken) {
		try {
			// A null or empty url returns an empty binary response without any network call.
			if (url == null || url.equals("")){
				return new APIResponse(new byte[0]);
			}
			HttpGet method = new HttpGet(url);
			HttpConnectionParams.setConnectionTimeout(method.getParams(), 30000);
			HttpConnectionParams.setSoTimeout(method.getParams(), 60000);
			// the access token is only sent to the service's own API host
			boolean withToken = isApiHostUrl(url);
			if (withToken){
				method.setHeader("x_calrinex_access_token", accessToken);
			}
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// Redirects are followed only when no token is attached, so a request carrying the
			// token stops at the first 3xx reply, whose body is then returned as the image data
			// because its status is below 500.
			HttpClientParams.setRedirecting(httpclient.getParams(), !withToken);
			HttpResponse res = httpclient.execute(method);
			byte[] data = EntityUtils.toByteArray(res.getEntity());
			int status = res.getStatusLine().getStatusCode();
			httpclient.getConnectionManager().shutdown();
			if (status >= 500){
				return new APIResponse(CalrinexError.ServerFailed, "");
			}
			httpclient.getConnectionManager().shutdown();
			if (data == null){
				return new APIResponse(new byte[0]);
			}
			return new APIResponse(data);
			
		} catch (ClientProtocolException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.InvalidAPIParameter, e.getMessage());
		} catch (IOException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.ServerTooBusy, e.getMessage());
		}
	}

	/**
	 * True only when url parses and has the same scheme and host, compared case-insensitively, and
	 * the same port as Config.baseHost, plus a path starting with a slash. URI.getPort gives -1
	 * when no port is written, so a url naming the default port explicitly does not match a base
	 * that omits it, and a url with no path at all has an empty raw path and fails. A url that
	 * cannot be parsed counts as not the API host.
	 */
	private static boolean isApiHostUrl(String url) {
		try {
			URI uri = new URI(url);
			URI api = new URI(Config.baseHost);
			return api.getScheme().equalsIgnoreCase(uri.getScheme())
					&& api.getHost().equalsIgnoreCase(uri.getHost())
					&& api.getPort() == uri.getPort()
					&& uri.getRawPath() != null && uri.getRawPath().startsWith("/");
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Unlike the other calls, transport failures are thrown as ServerErrorException rather than
	 * returned: 400 for a protocol error and 505 for any other I/O error, so callers must catch
	 * it. A 5xx status still comes back as a ServerFailed response, not as an exception.
	 */
	public static APIResponse fetchAllIcons(List<String> calrinexIds, String accessToken) throws ServerErrorException {

		try {
			StringBuilder ret = new StringBuilder();
			boolean first = true;
			for(String s : calrinexIds){
				if(!first){
					ret.append(',');
				}else{
					first = false;
				}
				ret.append(s.toString());
			}
			// The ids are joined with commas, so ["a","b"] gives "a,b". An empty list sends an
			// empty calrinexIds field.
			String ids = ret.toString();
			HttpPost method = new HttpPost(Config.urlFetchAllIcons());
			setTimeout(method);
			method.setHeader("x_calrinex_access_token", accessToken);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("calrinexIds", ids));
			// Only the ids go in the form body; the token travels in the header, as with send.
			method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse res = httpclient.execute(method);
			byte[] data = EntityUtils.toByteArray(res.getEntity());
			int status = res.getStatusLine().getStatusCode();
			httpclient.getConnectionManager().shutdown();
			if (status >= 500){
				return new APIResponse(CalrinexError.ServerFailed, "");
			}
			httpclient.getConnectionManager().shutdown();
			if (data == null){
				return new APIResponse(new byte[0]);
			}
			return new APIResponse(data);
			
		} catch (ClientProtocolException e) {
			Log.e("Calrinex", e.getMessage());
			throw new ServerErrorException(400);
		} catch (IOException e) {
			Log.e("Calrinex", e.getMessage());
			throw new ServerErrorException(505);
		}
	}
	
	public static APIResponse fetchDisplayName(String calrinexId, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("calrinexId", calrinexId));
		return send(Config.urlFetchDisplayName(), nvps, accessToken);
	}

	public static APIResponse sendPresent(String toUserId, String category, String content, String tmpl, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("to", toUserId));
		nvps.add(new BasicNameValuePair("category", category));
		nvps.add(new BasicNameValuePair("content", content));
		// tmpl is sent as the pushNotificationTemplate field.
		nvps.add(new BasicNameValuePair("pushNotificationTemplate", tmpl));
		return send(Config.urlSendPresent(), nvps, accessToken);
	}

	public static APIResponse presents(String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// Posts an empty form; the token header is the only input sent.
		return send(Config.urlPresents(), nvps, accessToken);
	}
	
	public static APIResponse receivePresent(String presentId, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("present", presentId));
		return send(Config.urlReceivePresent(), nvps, accessToken);
	}

	public static APIResponse deletePresent(String presentId, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("present", presentId));
		return send(Config.urlDeletePresent(), nvps, accessToken);
	}

	public static APIResponse restorePresents(String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		return send(Config.urlRestorePresents(), nvps, accessToken);
	}

	
	public static APIResponse inviteUser(String code, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("code", code));
		return send(Config.urlInviteUser(), nvps, accessToken);
	}

	
	public static APIResponse getInviteCodeV2GetCode(String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		return send(Config.urlInviteCodeV2GetCode(), nvps, accessToken);
	}

	
	public static APIResponse getInviteCodeV2GetData(String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		return send(Config.urlInviteCodeV2GetData(), nvps, accessToken);
	}

	
	public static APIResponse getInviteCodeV2Input(String code, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("code", code));
		return send(Config.urlInviteCodeV2Input(), nvps, accessToken);
	}

	
	public static APIResponse getInviteCodeV2GetReward(String rewardId, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("reward_id", rewardId));
		return send(Config.urlInviteCodeV2GetReward(), nvps, accessToken);
	}

	public static APIResponse fetchRelatedItems(String packageName, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("packageName", packageName));
		nvps.add(new BasicNameValuePair("platform", "android"));
		// Sends the package name together with the fixed platform value android.
		return send(Config.urlFetchRelatedItems(), nvps, accessToken);
	}

	
	/**
	 * Posts params as a UTF-8 form body and returns the reply as text. A null accessToken leaves
	 * the header off, which is how the two-argument overload makes calls without a token.
	 */
	private static APIResponse send(URI url, List<NameValuePair> params, String accessToken) {
		try {
			HttpPost method = new HttpPost(url);
			if (accessToken != null){
				method.setHeader("x_calrinex_access_token", accessToken);
			}
			setTimeout(method);
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			method.setEntity(entity);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse res = httpclient.execute(method);
			// The body is read before the client shuts down, because shutdown closes the
			// connection the entity streams from.
			String data =  EntityUtils.toString(res.getEntity());
			int status = res.getStatusLine().getStatusCode();
			httpclient.getConnectionManager().shutdown();
			// Only a 5xx status counts as a failure; a 4xx reply returns as a normal response with
			// its body text, so isError is false for it. The failing body is also written to the
			// debug log.
			if (status >= 500){
				Log.d("Calrinex", data);
				return new APIResponse(CalrinexError.ServerFailed, data);
			}
			return new APIResponse(data);
			
		} catch (ClientProtocolException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.InvalidAPIParameter, e.getMessage());
		} catch (IOException e) {
			Log.e("Calrinex", e.getMessage());
			return new APIResponse(CalrinexError.ServerTooBusy, e.getMessage());
		}
	}
	
	/**
	 * Shorthand for the calls made before any access token exists.
	 */
	private static APIResponse send(URI url, List<NameValuePair> params) {
		return send(url, params, null);
	}

	public static APIResponse addUciForLogin(String uci, String password, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("uci", uci));
		nvps.add(new BasicNameValuePair("password", password));
		// Sends uci and password together with the token header, whereas login sends its
		// credentials with no token.
		return send(Config.urlAddUciForLogin(), nvps, accessToken);
	}

	public static APIResponse unbindUci(String uci, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("uci", uci));
		return send(Config.urlUnbindUci(), nvps, accessToken);
		
	}

	public static APIResponse sendUserData(String id, String serialized, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("id", id));
		nvps.add(new BasicNameValuePair("serialized", serialized));
		// serialized goes out as a single form field, URL-encoded as UTF-8 by send.
		return send(Config.urlSendUserData(), nvps, accessToken);
		
	}

	public static APIResponse recieveUserData(String id, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("id", id));
		return send(Config.urlRecieveUserData(), nvps, accessToken);
	}

	public static APIResponse updateUserAccessPage(String page, String accessToken) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("page", page));
		return send(Config.urlUpdateUserAccessPage(), nvps, accessToken);
	}
}
