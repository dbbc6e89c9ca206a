/*
 * A ViewFlipper that rotates tip panels. initialiseElements rebuilds its children from the shared
 * manager's HTML tips and from a list of page URLs, each using the same inflated layout.
 * updateFlipping then chooses auto-rotation, a static single panel or hiding. setVisible also
 * hides the view unless the shared current section is 1, 2, 10 or 11. A page whose URL fragment
 * carries bet and user ids triggers a background profile fetch and then a dialog.
 */
package com.dravavia.dev.parions.juste.pronostics.customlayout;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dravavia.dev.parions.juste.pronostics.R;

import java.util.List;

import unnamed.AnalyticsManager;
import unnamed.Conseil;
import unnamed.UserInfo;

public class MyViewFlipper extends ViewFlipper {
    private Context context;

    public MyViewFlipper(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        setInAnimation(context, android.R.anim.slide_in_left);
        setOutAnimation(context, android.R.anim.slide_out_right);

        // A tap shows the next panel and then restarts flipping, so the 10 second interval counts
        // again from the tap.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyViewFlipper.this.showNext();
                MyViewFlipper.this.stopFlipping();
                MyViewFlipper.this.updateFlipping();
            }
        });
    }

    /**
     * With two or more children the panels auto-rotate every 10000 ms. With exactly one, it shows
     * statically. With none, it is hidden.
     */
    private void updateFlipping(){
        if(getChildCount()>1){
            setVisible(true);
            setFlipInterval(10000);
            startFlipping();
            setAutoStart(true);
        }else if(getChildCount() == 1){
            setVisible(true);
            setAutoStart(false);
            stopFlipping();
        }else{
            setVisible(false);
        }
    }

    private void setSwitcherView(String html) {
        // The layout is inflated without a parent, so addView applies default layout params. The
        // same layout serves both text and web panels, and the unused one stays in its XML state.
        final View view = LayoutInflater.from(context).inflate(R.layout.conseil_perioque, null);
        TextView textView = view.findViewById(R.id.textview_switcher_conseil);
        textView.setVisibility(View.VISIBLE);
        View closable = view.findViewById(R.id.textview_switcher_closable);
        closable.setVisibility(View.GONE);
        textView.setText(Html.fromHtml(html));
        addView(view);
    }
    private void setSwitcherWebview(String url){
        final View view0 = LayoutInflater.from(context).inflate(R.layout.conseil_perioque, null);

        WebView webView = view0.findViewById(R.id.webview_switcher_conseil);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // This is the URL the panel was created for. It is kept so later page loads can be
        // compared with it by scheme, host and port.
        final Uri origin = Uri.parse(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                String s = "url="+url;
                Integer id_pari = null, id_user = null, id_pari_user = null;
                String data_path= null;
                // the payload after '#' holds comma separated key=value pairs;
                // values read before a parse error are still used
                try {
                    // For a URL ending in #id_pari=3,id_user=7,id_pari_user=12,data_path=p, this
                    // parses to ids 3, 7, 12 and path "p". With no '#', index 1 throws and every
                    // value stays null.
                    String payload = url.split("#")[1];
                    s = "payload :"+payload;
                    String [] elements = payload.split(",");
                    for(String e: elements){
                        String[] values = e.split("=");
                        // A pair without '=' throws here and ends the loop, keeping the earlier
                        // values. Only the text between the first and second '=' is used as the
                        // value, and unknown keys are ignored.
                        String key = values[0],val = values[1];

                        s = "key :"+key;
                        s = "val :"+val;

                        if(key.equals("id_pari")){
                            id_pari = Integer.valueOf(val);
                        }else if(key.equals("id_user")){
                            id_user = Integer.valueOf(val);
                        }else if(key.equals("data_path")){
                            data_path = val;
                        }else if(key.equals("id_pari_user")){
                            id_pari_user = Integer.valueOf(val);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // The profile lookup runs only when all four values were parsed and the finished
                // page has the same origin as the panel's starting URL.
                if(id_pari != null && id_user != null && id_pari_user != null && data_path!=null
                        && isSameOrigin(origin, url)){
                    final String path=data_path;
                    final Integer payUser = id_pari_user;
                    AsyncTask<Void, Void, Void> profileTask = new AsyncTask<Void, Void, Void>() {
                        UserInfo user;
                        @Override
                        protected Void doInBackground(Void... voids) {

                            // Runs off the UI thread, and the result is kept in the task's field
                            // for onPostExecute.
                            user = AnalyticsManager.getInstance().pronosLoader.fetchProfil(path,true).profil.info;
                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);

                            // On the UI thread, the pari id is stored on the shared manager before
                            // the dialog is opened with the fetched user.
                            AnalyticsManager.getInstance().pariIdToShow = payUser;
                            AnalyticsManager.getInstance().mainActivity.showUserPronosDialog(user);
                        }
                    };
                    profileTask.execute();
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if(!request.getUrl().toString().endsWith("favicon.ico")) {
                    String s = "HTTP error " + errorResponse.getStatusCode();
                }
                // Only main-frame failures count, and favicon requests are ignored. The whole
                // panel is removed, and visibility is rechecked against the remaining children.
                if (request.isForMainFrame() && !request.getUrl().toString().endsWith("favicon.ico") && errorResponse.getStatusCode() != 200) {
                    // drop the page that failed to load
                    removeView(view0);
                    setVisible(true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView, so navigation stays inside the panel
                // and each new page reaches onPageFinished.
                view.loadUrl(url);
                return true;
            }
        });

        webView.setVisibility(View.VISIBLE);
        View closable = view0.findViewById(R.id.textview_switcher_closable);
        closable.setVisibility(View.GONE);

        class JsBridge {
            @JavascriptInterface
            @SuppressWarnings("unused")
            public void onUrlChange(String url){
                String s = "MyJavaScriptInterface onUrlChange"+url;
            }

            @JavascriptInterface
            @SuppressWarnings("unused")
            public void showUserPari(int id_user,int id_pari_user){
                String s = "MyJavaScriptInterface showUserPari id_user="+id_user+", id_pari_user"+id_pari_user;
            }
        }

        // Page scripts reach this bridge under the name "android". Only its @JavascriptInterface
        // methods are callable from JavaScript.
        webView.addJavascriptInterface(new JsBridge(), "android");

        webView.loadUrl(url);
        // The panel is added before its page finishes loading, so a later HTTP error can still
        // remove it.
        addView(view0);
    }
    private static boolean isSameOrigin(Uri base, String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        // Uri.getPort returns -1 when no port is written. So an https URL without a port and the
        // same host with :443 count as different origins.
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }
    private void setVisible(boolean b){
        try {
            // Any exception while reading the shared section is caught below, and the view is then
            // hidden.
            boolean connected =
                    AnalyticsManager.getInstance().currentSection == 1 ||
                    AnalyticsManager.getInstance().currentSection == 2 ||
                    AnalyticsManager.getInstance().currentSection == 10 ||
                    AnalyticsManager.getInstance().currentSection == 11;
            // Showing needs all three: a caller asking to show, one of the four sections, and at
            // least one panel.
            if(connected && b && getChildCount()>0){
                setVisibility(VISIBLE);
            }else{
                setVisibility(GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
            setVisibility(GONE);
        }
    }
    public void initialiseElements(List<String> preconisedUrls){
        // Clearing first lets repeated calls rebuild the panels without piling up duplicates.
        removeAllViews();
        if ( AnalyticsManager.getInstance().conseils != null) {
            AnalyticsManager.getInstance().conseils.toString();
        }

        ////initialise text views
        if ( AnalyticsManager.getInstance().conseils != null) {
            // Tips are added in index order before any web panels, so text panels come first in
            // the rotation.
            for (int i = 0; i < AnalyticsManager.getInstance().conseils.size();i++) {
                Conseil tip = AnalyticsManager.getInstance().conseils.valueAt(i);
                tip.getHtml();
                setSwitcherView(tip.getHtml());
            }
        }
        ////initialise webviews

        if(preconisedUrls != null){
            for(String url:preconisedUrls) {
                setSwitcherWebview(url);
            }
        }

        // Rotation mode and visibility are chosen only after every panel has been added, since
        // both depend on the final child count.
        updateFlipping();
    }
}
