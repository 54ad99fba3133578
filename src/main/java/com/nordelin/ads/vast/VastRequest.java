/*
 * Loads a VAST ad over one or more HTTP round trips: load starts an HttpGetTask, onComplete maps
 * the status to an error or parses the body, and parse pours every document into the same VastAd
 * and PlacementInfo. When a document names a VASTAdTagURI, the listener rewrites that URL and load
 * runs again, so trackers from each Wrapper pile up with those of the final InLine. The request
 * succeeds only when some document had an InLine and at least one MediaFile was read, and after
 * cancel onComplete returns before calling the listener.
 */
package com.nordelin.ads.vast;

import android.util.Xml;

import com.nordelin.ads.ErrorCode;
import com.nordelin.ads.PlacementInfo;
import com.nordelin.common.AsyncTasks;
import com.nordelin.common.HttpGetTask;
import com.nordelin.common.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fetches a VAST document and parses it into a VastAd and its PlacementInfo. A Wrapper's trackers
 * are kept and the ad it names is fetched in turn, through buildVastAdTagUrl. The listener is
 * called on the main thread, and never after cancel().
 *
 * Extensions: {@code <Extension type="placement" sound="0|1" skipoffset="n"/>},
 * {@code <Extension type="tracking"><Tracking event="inview|outview">url</Tracking></Extension>}
 * and {@code <Extension type="end_credit_image|linktext|fullscreen|autoredirect|adtitle|loop">value</Extension>},
 * where the interactions take "1" for enabled.
 */
public class VastRequest implements HttpGetTask.HttpGetTaskListener {

    public interface VastRequestListener {
        /**
         * Receives the URL a Wrapper names and returns the URL to fetch next; returning null ends
         * the chain with NO_AD.
         */
        URL buildVastAdTagUrl(URL vastAdTagUrl);

        void vastAdDidLoaded(PlacementInfo placementInfo, VastAd vastAd);

        void failedToLoadVastAd(ErrorCode errorCode);
    }

    private final VastRequestListener mListener;
    /**
     * Shared by every document of a Wrapper chain, so its lists only grow; calling load again on
     * the same instance adds to what earlier documents left.
     */
    private final VastAd mVastAd = new VastAd();
    private final PlacementInfo mPlacementInfo = new PlacementInfo();
    /**
     * The task of the latest load, which is the one cancel stops.
     */
    private HttpGetTask mTask;
    private boolean mCancelled;
    /**
     * Set once any document in the chain has an InLine element, and never cleared.
     */
    private boolean mInLine;

    public VastRequest(VastRequestListener listener) {
        mListener = listener;
    }

    public void load(URL url) {
        mTask = new HttpGetTask(this);
        // Runs on the shared thread pool; onComplete comes back on the main thread from the task's
        // onPostExecute.
        AsyncTasks.safeExecuteOnExecutor(mTask, url);
    }

    public void cancel() {
        mCancelled = true;
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    @Override
    public void onComplete(int statusCode, String body) {
        // Checked first so that no listener callback follows a cancel, whatever state the task was
        // in.
        if (mCancelled) {
            return;
        }
        // The error kept if the body is missing or fails to parse: 404 gives
        // PUBLICATION_NOT_FOUND, -1 (server unreachable) gives NETWORK_ERROR, and any other
        // status, such as 500 or a 200 whose XML fails to parse, gives SERVER_ERROR.
        ErrorCode errorCode = statusCode == HttpURLConnection.HTTP_NOT_FOUND ? ErrorCode.PUBLICATION_NOT_FOUND
                : statusCode == -1 ? ErrorCode.NETWORK_ERROR : ErrorCode.SERVER_ERROR;
        URL vastAdTagUrl = null;
        // HttpGetTask passes a body only for statuses below 400.
        if (body != null) {
            try {
                vastAdTagUrl = parse(body);
                // Cleared only after parse finishes, so any exception from it, such as a malformed
                // URL or a non-numeric width, keeps the error chosen above.
                errorCode = null;
            } catch (Exception e) {
                Log.e(ErrorCode.SERVER_ERROR, e);
            }
        }
        if (errorCode != null) {
            mListener.failedToLoadVastAd(errorCode);
        } else if (vastAdTagUrl != null) {
            // A Wrapper URL wins over the InLine test even when the same document had both.
            URL url = mListener.buildVastAdTagUrl(vastAdTagUrl);
            if (url != null) {
                load(url);
            } else {
                mListener.failedToLoadVastAd(ErrorCode.NO_AD);
            }
        } else if (mInLine && !mVastAd.getMediaFiles().isEmpty()) {
            mListener.vastAdDidLoaded(mPlacementInfo, mVastAd);
        } else {
            mListener.failedToLoadVastAd(ErrorCode.NO_AD);
        }
    }

    /**
     * @return the VASTAdTagURI of a Wrapper, or null
     */
    private URL parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        URL vastAdTagUrl = null;
        boolean inTrackingExtension = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Checked before the START_TAG filter below, which skips end tags; leaving any
            // Extension ends tracking mode.
            if (event == XmlPullParser.END_TAG && "Extension".equals(parser.getName())) {
                inTrackingExtension = false;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("InLine".equals(name)) {
                mInLine = true;
            } else if ("VASTAdTagURI".equals(name)) {
                // If a document has several VASTAdTagURI elements, the last one wins.
                vastAdTagUrl = new URL(text(parser));
            } else if ("Impression".equals(name)) {
                addUrl(mVastAd.getImpressions(), text(parser));
            } else if ("ClickTracking".equals(name)) {
                addUrl(mVastAd.getClickTrackings(), text(parser));
            } else if ("Error".equals(name)) {
                addUrl(mVastAd.getErrors(), text(parser));
            } else if ("Tracking".equals(name)) {
                // Tracking inside a type="tracking" Extension goes to the extension map, all other
                // Tracking to the standard one; a missing event attribute gives a null key, which
                // HashMap accepts.
                HashMap<String, ArrayList<URL>> events = inTrackingExtension ? mVastAd.getTrackingEventExtensions() : mVastAd.getTrackingEvents();
                String key = parser.getAttributeValue(null, "event");
                if (!events.containsKey(key)) {
                    events.put(key, new ArrayList<URL>());
                }
                // addUrl skips empty text, so an empty Tracking element with event="start" still
                // creates the "start" key with an empty list.
                addUrl(events.get(key), text(parser));
            } else if ("ClickThrough".equals(name)) {
                mVastAd.setClickThrough(text(parser));
            } else if ("Duration".equals(name)) {
                mVastAd.setDurationString(text(parser));
            } else if ("AdTitle".equals(name)) {
                mVastAd.setAdTitle(text(parser));
            } else if ("Advertiser".equals(name)) {
                mVastAd.setAdvertiser(text(parser));
            } else if ("Linear".equals(name)) {
                // Null when the attribute is absent.
                mVastAd.setSkipOffsetString(parser.getAttributeValue(null, "skipoffset"));
            } else if ("MediaFile".equals(name)) {
                String type = parser.getAttributeValue(null, "type");
                int width = toInt(parser.getAttributeValue(null, "width"), 0);
                int height = toInt(parser.getAttributeValue(null, "height"), 0);
                // Unlike the trackers, empty or malformed media text throws here and fails the
                // whole document.
                mVastAd.getMediaFiles().add(new MediaFile(new URL(text(parser)), type, width, height));
            } else if ("Extension".equals(name)) {
                // String.valueOf turns a missing type into "null", which matches no case and
                // avoids the NullPointerException a switch on a null string throws.
                String type = String.valueOf(parser.getAttributeValue(null, "type"));
                inTrackingExtension = type.equals("tracking");
                // For the text types, this reads up to the Extension's end tag, which the loop's
                // next() then steps past; inTrackingExtension is already false for them.
                extension(parser, type);
            }
        }
        return vastAdTagUrl;
    }

    private void extension(XmlPullParser parser, String type) throws XmlPullParserException, IOException {
        switch (type) {
            case "placement":
                mPlacementInfo.setSoundEnabled("1".equals(parser.getAttributeValue(null, "sound")));
                // -1 when the attribute is absent; sound counts as enabled only for exactly "1".
                mPlacementInfo.setSkipOffset(toInt(parser.getAttributeValue(null, "skipoffset"), -1));
                break;
            case VastAd.EXT_RESOURCE_END_CREDIT_IMAGE_TYPE:
                mVastAd.setEndCreditImageUrl(text(parser));
                break;
            case VastAd.EXT_INTERACTION_LINK_TEXT_TYPE:
                mVastAd.setLinkText(text(parser));
                break;
            case VastAd.EXT_INTERACTION_FULLSCREEN_TYPE:
                mVastAd.setFullscreenEnabled("1".equals(text(parser)));
                break;
            case VastAd.EXT_INTERACTION_AUTO_REDIRECT_TYPE:
                mVastAd.setAutoRedirectEnabled("1".equals(text(parser)));
                break;
            case VastAd.EXT_INTERACTION_AD_TITLE_TYPE:
                mVastAd.setAdTitleEnabled("1".equals(text(parser)));
                break;
            case VastAd.EXT_INTERACTION_LOOP_TYPE:
                mVastAd.setLoopEnabled("1".equals(text(parser)));
                break;
        }
    }

    private static String text(XmlPullParser parser) throws XmlPullParserException, IOException {
        // nextText leaves the parser on the element's end tag, and throws if the element has child
        // elements.
        return parser.nextText().trim();
    }

    private static void addUrl(ArrayList<URL> urls, String url) throws IOException {
        if (!url.isEmpty()) {
            urls.add(new URL(url));
        }
    }

    private static int toInt(String value, int defaultValue) {
        // Only null gets the default; an empty or non-numeric value throws NumberFormatException
        // and fails the parse.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
