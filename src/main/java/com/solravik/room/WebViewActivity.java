/*
 * Full-screen page viewer that loads the URL passed in the webUrl extra into a WebView with
 * JavaScript, file access and zoom enabled and caching turned off. Links open inside the same
 * WebView, and downloads are handed to a browser app.
 */
package com.solravik.room;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solravik.util.ScreenManager;
import com.solravik.util.Utility;

public class WebViewActivity extends Activity { 
	private String TAG = "WebViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) { 
    	//选择无标题风格
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        
        Utility.log(TAG, "onCreate");
        
        //把activity放入application栈中管理
    	ScreenManager.getScreenManager().pushActivity(this);
    	
    	init();
        
    } 
    
    private void init(){
    	WebView wvResult = (WebView)findViewById(R.id.wv_solravik);		//页面信息显示WebView
    	WebSettings ws = wvResult.getSettings();                        //获取页面相关WebSettings属性值
		            
        ws.setJavaScriptEnabled(true);                                  //允许使用JAVASCRIPT代码
        ws.setJavaScriptCanOpenWindowsAutomatically(true);              //允许JAVASCRIPT自动打开窗口
        ws.setAllowFileAccess(true);                                    //允许访问文件
        
		ws.setBuiltInZoomControls(true);                            	//放大或缩小设定
		ws.setSupportZoom(true);                                        //支持缩放
		
		 //默认显示尺寸
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		ws.setDefaultTextEncodingName("utf-8");                         //获得页面时所使用utf-8格式编码
        ws.setAppCacheEnabled(false);                                   //设定不开启cache缓存
        // With caching off, every load fetches the page from the network.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);                     //页面缓存模式
		
		wvResult.requestFocus();
		wvResult.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wvResult.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		wvResult.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				// The stock browser is tried first by explicit component; if it is not installed,
				// clearing the component lets any app that views the link take it.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setClassName(
						"com.android.browser",
						"com.android.browser.BrowserActivity");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no stock browser: any app that views the link
					startActivity(intent.setComponent(null));
				}
			}
		});
		
		Intent initIntent = getIntent();
        // The page stays blank when the intent has no extras or webUrl is empty.
        if(initIntent.getExtras() != null){
			
			String strUrl = initIntent.getExtras().getString("webUrl");
			
			Log.d(TAG+"-strUrl", strUrl);
			if(!strUrl.equals("")){
				loadurl(wvResult, strUrl);
			}
		}
    }
    
    public void loadurl(final WebView view, final String url) {
        // runOnUiThread runs the load immediately when already on the UI thread and posts it
        // otherwise, so loadurl can be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                view.loadUrl(url);
            }
        });
    }
}
