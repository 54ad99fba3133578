/*
 * Prepares and launches a list of DirectTap ads. add() and open() pick an icon size from the
 * screen density, and open() then starts DirectTapListActivity. An instance also serves as the
 * SDK's ad-group listener and as the list's item-click listener. It feeds each received group into
 * the shared static AdsAdapter, whose count and items come from the current group. Clicking an
 * item taps that ad and requests a batch of 50 ad icons, passing this object, which implements the
 * ad-group callbacks.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.directtap.DirectTap;
import com.directtap.DirectTapAd;
import com.directtap.DirectTapAdGroup;
import com.directtap.DirectTapAdGroupListener;
import com.obvirio.chariso3rdrace.DirectTapListActivity;

public class DirectTapListPlugin implements AdapterView.OnItemClickListener,DirectTapAdGroupListener{
    private static final String DIRECTTOP_APPLICATION_CODE = "YOUR_APPLICATION_CODE";
    private static final boolean DIRECTTOP_TEST_MODE = false;
    /**
     * Mutable despite its constant-style name, because add() and open() overwrite it from the
     * screen density.
     */
    private static int DIRECTTOP_ICON_SIZE=60;

    private static ListView adsList;
    /**
     * One adapter shared by every instance and static call. The ad-group callbacks below write
     * into it.
     */
    private static AdsAdapter adsAdapter = new AdsAdapter();

    /**
     * Scene name that makes open() recompute the icon size before launching the list. close()
     * compares against it too.
     */
    private static final String STR_DIRECTTAP = "directtaplist";

    public static void add(final Activity activity, String sceneName) {

        Log.d("DirectTapListPlugin add sceneName = ", sceneName);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Pick the icon size from the screen density
                DisplayMetrics metrics = new DisplayMetrics();
                // densityDpi holds the display's dpi bucket value, such as 160 or 480.
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int displaydpi = metrics.densityDpi;
                // Densities up to 240 get 60 and anything above gets 70. For example, 320 falls in
                // the third branch and gives 70, and 160 gives 60.
                if(displaydpi<=160){
                    DIRECTTOP_ICON_SIZE = 60;
                } else if(160 < displaydpi && displaydpi<=240){
                    DIRECTTOP_ICON_SIZE = 60;
                } else if(240<displaydpi && displaydpi<=320){
                    DIRECTTOP_ICON_SIZE = 70;
                } else if(320<displaydpi && displaydpi<=480){
                    DIRECTTOP_ICON_SIZE = 70;
                } else if(480<displaydpi){
                    DIRECTTOP_ICON_SIZE = 70;
                }else{
                    DIRECTTOP_ICON_SIZE = 60;
                }

            }
        });

    }

    public static void open(final Activity activity, String sceneName) {

        Log.d("DirectTapListPlugin open sceneName = ", sceneName);

        activity.runOnUiThread(new Runnable() {
            public void run() {

                // Only the STR_DIRECTTAP scene recomputes the size here, but every scene still
                // launches the activity below. sceneName must not be null, since equals is called
                // on it.
                if(sceneName.equals(STR_DIRECTTAP)) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int displaydpi = metrics.densityDpi;
                    if(displaydpi<=160){
                        DIRECTTOP_ICON_SIZE = 60;
                    } else if(160 < displaydpi && displaydpi<=240){
                        DIRECTTOP_ICON_SIZE = 60;
                    } else if(240<displaydpi && displaydpi<=320){
                        DIRECTTOP_ICON_SIZE = 70;
                    } else if(320<displaydpi && displaydpi<=480){
                        DIRECTTOP_ICON_SIZE = 70;
                    } else if(480<displaydpi){
                        DIRECTTOP_ICON_SIZE = 70;
                    }else{
                        DIRECTTOP_ICON_SIZE = 60;
                    }
                }

                Intent intent = new Intent(activity.getApplicationContext(), DirectTapListActivity.class);
                // The intent is explicit, so the component class alone selects
                // DirectTapListActivity, and ACTION_VIEW is simply carried along.
                intent.setAction(Intent.ACTION_VIEW);
                activity.startActivity(intent);

            }
        });
    }

    public static void close(final Activity activity,String sceneName) {

        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(sceneName.equals(STR_DIRECTTAP)) {
                }

            }
        });
    }

    @Override
    public void onFailedToReceiveAds(int cause) {
        Log.e("DirectTapListPlugin", "onFailedToReceiveAds");
        // Clearing the group makes getCount return 0 and notifies the list, so stale ads disappear
        // on failure.
        adsAdapter.setDirectTapAdGroup(null);
        // Only causes 0 and 2 get a specific message. Other codes are logged only by the generic
        // line above.
        switch (cause) {
            case 0:
                Log.e("Sample", "No ads received");
                break;
            case 2:
                Log.e("Sample", "All received ads are installed");
                break;
            default: break;
        }
    }

    @Override
    public void onReceiveAds(DirectTapAdGroup directTapAdGroup) {
        Log.e("DirectTapListPlugin", "onReceiveAds");
        // Replacing the group calls notifyDataSetChanged, so the list redraws with the new ads.
        adsAdapter.setDirectTapAdGroup(directTapAdGroup);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.e("DirectTapListPlugin", "onItemClick");
        // The clicked row position indexes into the current group through getItem.
        DirectTapAd ad = adsAdapter.getItem(position);
        ad.tap();
                // Get ads status
                new DirectTap.AdsIcon(this).setAdNumber(50).get();
    }

    /**
     * Adapter over one DirectTapAdGroup. Every count and item lookup goes through the group, and a
     * null group reads as empty.
     */
    static class AdsAdapter extends BaseAdapter {
        private DirectTapAdGroup directTapAdGroup = null;

        public void setDirectTapAdGroup(DirectTapAdGroup directTapAdGroup) {
            Log.e("DirectTapListPlugin", "setDirectTapAdGroup");
            adsAdapter.directTapAdGroup = directTapAdGroup;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            Log.e("DirectTapListPlugin", "getCount  start");
            int size;
            // A null group, as after onFailedToReceiveAds, gives a count of 0.
            if (directTapAdGroup != null) {
                Log.e("MetapsPlugin", "getCount  "+String.valueOf(directTapAdGroup.size()));
                size = directTapAdGroup.size();
            } else {
                size = 0;
            }
            return size;
        }

        @Override
        public DirectTapAd getItem(int position) {
            Log.e("DirectTapListPlugin", "getItem");
            // Returns null when there is no group. Range checking of position is left to
            // DirectTapAdGroup.get.
            return directTapAdGroup != null ? directTapAdGroup.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            Log.e("DirectTapListPlugin", "getItemId");
            // Every row reports id 0.
            return 0;
        }

        class ViewHolder {
            public TextView name;
            public TextView description;
            public TextView category;
            public TextView rating;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.e("DirectTapListPlugin", "getView");
            DirectTapAd ad = getItem(position);
            Log.e("Sample", "getView");
            // The ad's name, description, category and rating are logged only when getItem found
            // an ad.
            if (ad != null) {
                Log.e("Sample", "name        = " + ad.getName());
                Log.e("Sample", "description = " + ad.getDescription());
                Log.e("Sample", "category    = " + ad.getCategory());
                Log.e("Sample", "rating      = " + ad.getRating());
            }
            return null;
        }
    }
}
