/*
 * Shows a full-screen list of DirectTap ads over a background image, with a close button at the
 * top right. onCreate stacks three views, shows a spinner and starts the SDK. onResume then asks
 * for ads through an AdsIcon built with this activity, which implements the listener callbacks.
 * onReceiveAds passes the group to AdsAdapter; onFailedToReceiveAds passes null and shows a dialog
 * whose OK closes the screen; both dismiss the spinner. AdsAdapter builds each row once, keeps its
 * views in a ViewHolder, and loads the rating image and one screenshot per row, setting a bitmap
 * only while the row still shows the same ad.
 */
package com.obvirio.chariso3rdrace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.directtap.DirectTap;
import com.directtap.DirectTapAd;
import com.directtap.DirectTapAdGroup;
import com.directtap.DirectTapAdGroupListener;

import java.util.List;

public class DirectTapListActivity extends Activity
	implements AdapterView.OnItemClickListener, DirectTapAdGroupListener 
{
	// アプリケーションコード（本番用）
	private static final String APPLICATION_CODE = "YOUR_DIRECTTAP_APPLICATION_CODE";
	
	// テストモード
	private static final boolean TEST_MODE = false;
	
	// リストビュー
	private ListView adsList;
	
	// 広告データを管理するアダプタ
	private AdsAdapter adsAdapter;
	
	ImageView bmImage;

    private ProgressDialog progressDialog;
	
    /**
     * The width starts at 640 and onCreate replaces it with the display width in pixels; rows read
     * it to size their screenshot column.
     */
    private int disp_x = 640;
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		
		// 背景用ベースレイアウト設定 ------ここから
		LinearLayout baseLayout = new LinearLayout(this);
		baseLayout.setBackgroundResource(R.drawable.directtap_back);

        // The spinner stays up until one of the two ad callbacks dismisses it; because it is
        // cancelable, Back can also close it early.
        progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("読み込み中…");
		progressDialog.setCancelable(true);
        progressDialog.show();

		WindowManager  wm  = (WindowManager)  getSystemService(Context.WINDOW_SERVICE);
		Display        disp= wm.getDefaultDisplay();
		disp_x = disp.getWidth();

		// 閉じるボタン
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.directtap_close);
        
        WindowManager windowManager = getWindowManager();
        Display current_display = windowManager.getDefaultDisplay();
        DisplayMetrics disp_Metrics = new DisplayMetrics();
        current_display.getMetrics(disp_Metrics);

        // The close button is a 50 x 50 square in scaled pixels; for example, at a scaledDensity
        // of 2.0, icon_w is 100 px.
        int icon_w = (int) (50 * disp_Metrics.scaledDensity);
        
        // The wrapper's left padding is set to disp_x - icon_w, which pushes the button to the
        // right edge; for example, 1080 - 100 leaves 980 px of padding.
        LinearLayout imageViewLayout = new LinearLayout(this); 
        // The pivot arguments are absolute pixels equal to the view's width and height, so both
        // animations scale around the bottom-right corner, not the center. The listener that calls
        // finish is attached to the second animation.
        imageView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				try{
					ScaleAnimation scaleAnimation = 
							new ScaleAnimation(
									1.0f, //アニメーション開始X
									0.95f, //アニメーション終了X
									1.0f, //アニメーション開始Y
									0.95f,//アニメーション終了Y
									v.getWidth(),//中心位置サイズX指定
									v.getHeight()//中心位置サイズY指定
							);
					//アニメーションの時間
					scaleAnimation.setDuration(50);
					//開始前から変換を適用するフラグ
					scaleAnimation.setFillBefore(true);
					//アニメーションをviewに設定
					v.startAnimation(scaleAnimation);

					// This second animation is started on the same view as the first, and it is
					// the one whose end closes the activity.
					scaleAnimation = 
							new ScaleAnimation(
									0.95f, //アニメーション開始X
									1.0f, //アニメーション終了X
									0.95f, //アニメーション開始Y
									1.0f,//アニメーション終了Y
									v.getWidth(),//中心位置サイズX指定
									v.getHeight()//中心位置サイズY指定
							);
					//アニメーションの時間
					scaleAnimation.setDuration(50);
					//開始前から変換を適用するフラグ
					scaleAnimation.setFillBefore(true);
					//アニメーションをviewに設定
					v.startAnimation(scaleAnimation);
					//アニメーションの表示状態に関するリスナーを設定する事もできる
					scaleAnimation.setAnimationListener(
					new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {} 
						@Override
						public void onAnimationEnd(Animation animation) {
							//アニメーションが終わった後の処理
							finish();
        }	}	);
				}catch(Exception e){

				}
        
	
        }
        });

        //ImageViewに引数で指定した幅、高さを適用する
        imageViewLayout.addView(imageView, new LinearLayout.LayoutParams(icon_w,icon_w));
        //余白設定
        imageViewLayout.setPadding(disp_x-icon_w, 0, 0, 0);

		
		// DirectTap広告のSDKを使う準備
		DirectTap.Starter starter = new DirectTap.Starter(this, APPLICATION_CODE);
		// The SDK is started in onCreate, which always runs before the onResume that sends the
		// first ad request.
		starter.setTestMode(TEST_MODE).start();
		
		
		// リストビュー
		adsList = new ListView(this);
		
		// 広告データを管理するアダプタ
		adsAdapter = new AdsAdapter();
		adsList.setAdapter(adsAdapter);
		
		// タップ処理
		adsList.setOnItemClickListener(this);
        // Padding values are raw pixels, so they do not scale with screen density.
        adsList.setPadding(0, 100, 0, 50);
		

		// All three layers get the full display size and are added in order, so the list draws
		// over the background and the close-button row draws over the list.
		LinearLayout.LayoutParams layoutParams_base = new LinearLayout.LayoutParams(
		    		disp.getWidth(), 
		    		disp.getHeight());
		
		this.addContentView(baseLayout, layoutParams_base); 
        
		this.addContentView(adsList, layoutParams_base); 
        this.addContentView(imageViewLayout, layoutParams_base);        
        
	}

	@Override
	protected void onResume() {
		// Every resume, including a return after tapping an ad, requests three ads again, so the
		// list reloads each time the screen comes back.
		super.onResume();
		
		// 広告取得を開始
		new DirectTap.AdsIcon(this).setAdNumber(3).get();
	}
	

	// 広告受信失敗時のコールバック
	@Override
	public void onFailedToReceiveAds(final int cause) {
		// Failure clears the adapter, so the list shows no rows behind the dialog.
		adsAdapter.setDirectTapAdGroup(null);
		
		// The switch has only a default branch, so every cause value gets the same dialog.
		switch (cause) {
		default:
            progressDialog.dismiss();

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			// ダイアログの設定
			alertDialogBuilder.setMessage("電波の良い場所でもう一度お試しください");	//ダイアログのメッセージ
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(
			            DialogInterface dialog, int which) {
                    // OK closes the whole activity; cancelling with Back closes only the dialog
                    // and leaves the empty list on screen.
                    finish();
			    }
			});
			alertDialogBuilder.setCancelable(true);

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			break;
		}
	}

	// 広告受信成功時のコールバック
	@Override
	public void onReceiveAds(DirectTapAdGroup ads) {
		// A successful result replaces the whole group, so the rows show the latest response
		// rather than adding to earlier rows.
		adsAdapter.setDirectTapAdGroup(ads);
		
        progressDialog.dismiss();		
	}
	
	// 広告をタップしたときのコールバック
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// タップした広告を取得
		DirectTapAd ad = adsAdapter.getItem(position);
		
		// 【重要】 クリック処理を実行
		ad.tap();
 
		// 広告を再取得
		new DirectTap.AdsIcon(this).setAdNumber(50).get();
	}
	
	// アダプタクラス
	class AdsAdapter extends BaseAdapter {
		
		// 広告配信グループ
		private DirectTapAdGroup directTapAdGroup = null;
		
		// 広告配信グループを設定して表示の更新
		public void setDirectTapAdGroup(DirectTapAdGroup directTapAdGroup) {
			this.directTapAdGroup = directTapAdGroup;
			// notifyDataSetChanged makes the ListView ask again for getCount and getView, so the
			// new group or the null is shown at once.
			notifyDataSetChanged();
		}
		
		// 広告の数を解答
		@Override
		public int getCount() {
			// With no group yet, or after a failure, the count is 0 and the list is empty.
			return directTapAdGroup != null ? directTapAdGroup.size() : 0;
		}

		// 広告をグループから返す
		@Override
		public DirectTapAd getItem(int position) {
			return directTapAdGroup != null ? directTapAdGroup.get(position) : null;
		}

		// ID
		@Override
		public long getItemId(int position) {
			// Every row reports ID 0.
			return 0;
		}

		// 各レイアウトを生成
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// 広告
			final DirectTapAd ad = getItem(position);
			
			if (ad != null ) {

				final ViewHolder holder;
				// A row's views are built only when there is no view to recycle. A recycled view
				// gets its ViewHolder back from the tag, so the nested layouts are never rebuilt.
				if (convertView == null)
				{
					// リストグループの大枠
					convertView = new LinearLayout(DirectTapListActivity.this);

					// 表示情報を保持する
					holder = new ViewHolder();

					// レーティング画像
					holder.imageRating = new ImageView(DirectTapListActivity.this);
					holder.imageRating.setPadding(20, 0, 20, 0);
					
					// スクリーンショット
					holder.imageScreenShot = new ImageView(DirectTapListActivity.this);
					holder.imageScreenShot.setPadding(20, 20, 0, 20);
					
					// アプリ名
					holder.name = new TextView(DirectTapListActivity.this);
					holder.name.setPadding(20, 20, 20, 0);
					holder.name.setTextColor(Color.parseColor("#000000"));
					holder.name.setTextSize(18);

					// 説明文
					holder.description = new TextView(DirectTapListActivity.this);
					holder.description.setPadding(20, 0, 20, 20);
					holder.description.setTextColor(Color.parseColor("#000000"));

					// レーティング
					holder.rating = new TextView(DirectTapListActivity.this);
					holder.rating.setPadding(20, 0, 20, 0);
					holder.rating.setTextSize(15);
					holder.rating.setTextColor(Color.parseColor("#FFA500"));
							

					int disp_x = DirectTapListActivity.this.disp_x;
					// The screenshot column takes 30% of the width at a fixed 300 px height; for
					// example, a width of 1080 gives left_x = 324.
					int left_x = (int) (disp_x * 0.3f);
					((LinearLayout)convertView).setOrientation(LinearLayout.HORIZONTAL);
					
					LinearLayout screenShotLayout = new LinearLayout(DirectTapListActivity.this);
					screenShotLayout.setOrientation(LinearLayout.HORIZONTAL);

				    LinearLayout.LayoutParams screenShotLayoutParams = new LinearLayout.LayoutParams(
				    		left_x, 
				    		300);
				    screenShotLayout.setLayoutParams(screenShotLayoutParams);
				    ((LinearLayout) convertView).addView(screenShotLayout);
				    
				    screenShotLayout.addView(holder.imageScreenShot);

				    LinearLayout infoLayout = new LinearLayout(DirectTapListActivity.this);
				    infoLayout.setOrientation(LinearLayout.VERTICAL);
				    ((LinearLayout) convertView).addView(infoLayout);
					

					// リストグループへ広告情報を登録
					infoLayout.addView(holder.name);


					LinearLayout layout_rating = new LinearLayout(DirectTapListActivity.this);
					layout_rating.setOrientation(LinearLayout.HORIZONTAL);
					layout_rating.addView(holder.imageRating);
					layout_rating.addView(holder.rating);
					infoLayout.addView(layout_rating);
					infoLayout.addView(holder.description);


					// 情報を保持
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				// 表示情報を更新
				
				String description_text = ad.getDescription();
				// Descriptions longer than 60 characters keep their first 60 characters plus an
				// ellipsis; for example, a 75-character text becomes 61 characters.
				if(description_text.length() > 60)
				{
					description_text = description_text.substring(0,60);
					description_text += "…";
				}
				holder.name.setText(ad.getName());
				holder.description.setText(description_text);
				holder.rating.setText(ad.getRating());
				// A recycled row drops the last ad's images, and only loads for its current ad may
				// set new ones.
				holder.ad = ad;
				holder.imageRating.setImageDrawable(null);
				holder.imageScreenShot.setImageDrawable(null);


				// レーティング画像表示
					ImageLoaderRating taskrating = new ImageLoaderRating();
						// A new loader is created on every getView call, so each bind of a row
						// starts its own load of the rating image URL, even for an ad already
						// shown.
						taskrating.setOnCallBack(new ImageLoaderRating.CallBackImageRating() {
							@Override
							public void CallBack(Bitmap Result) { 
								// A null bitmap is skipped, so the image cleared above stays
								// empty.
								if(Result!=null && holder.ad == ad)
								{
									try{
										holder.imageRating.setImageBitmap(Result);
									}catch(NullPointerException e)
									{

									}
								}
								}
							});
						taskrating.execute(ad.getRatingImageUrl());


				ImageLoader taskScreenShot = new ImageLoader();
					taskScreenShot.setOnCallBack(new ImageLoader.CallBackImage() {
						@Override
						public void CallBack(Bitmap Result) {
							// The holder.ad comparison matches by object identity, so a reload of
							// the group with new ad objects also drops bitmaps from loads started
							// before it.
							if(Result!=null && holder.ad == ad)
							{
								try{
									holder.imageScreenShot.setImageBitmap(Result);
								}catch(NullPointerException e)
								{

								}
							}
							}
						});
				List<String> sc_list = ad.getListScreenShotsUrl();
				// Only the second screenshot URL is loaded, so taskScreenShot runs at most once. With
				// fewer than two URLs the image is left empty.
				for(int i = 0 ; i < sc_list.size() ;i++)
				{
					if(i==1)
					{
						taskScreenShot.execute(sc_list.get(i));
						break;
					}
				}

				return convertView;
			} else {
				return null;
			}
		}
		
		// 表示情報ラベル
		class ViewHolder {
			/**
			 * Holds the ad bound most recently by getView; the image callbacks compare against it
			 * to decide whether their bitmap still belongs to this row.
			 */
			public DirectTapAd ad;
			public TextView name;
			public TextView description;
			public TextView category;
			public TextView rating;
			public ImageView imageIcon;
			public ImageView imageRating;
			public ImageView imageScreenShot;
			public TextView imageurl;
			public TextView ratingimageurl;
		}
	}
	
}
