package print.io;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Activity que informa ao usuário informações sobre o aplicativo.
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class ActivityAbout extends ActivitySideMenu {

    private WebView webView;

    @Override
    public String getPageTitle() {
        return "About";
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history first and leaves the activity only when none remains.
        if (webView.canGoBack()) {
            webView.goBack();
        }else {
            onClickBack(webView);
        }
    }

    /**
     * Finaliza a própria activity.
     */
    public void onClickBack(View view) {
        // The transition override must follow the call that finishes the activity, so the exit
        // slides to the right.
        super.onBackPressed();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Inicializa as estruturas de controle necessárias para o sistema funcionar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        View nativeContent = findViewById(R.id.native_content);
        // Assigned in both branches because onBackPressed always dereferences it; with native
        // content it has no history and just exits.
        webView = (WebView) findViewById(R.id.webview_content);

        // Há ou não website acessível?
        String aboutText = getString(R.string.about_text);
        // about_text holds the URL to load; when it is empty the native text is shown instead.
        if (StringHelper.isNotEmpty(aboutText)) {

            // Sim. Habilita o uso da WebView.
            ViewUtils.setViewsVisible(true, new View[]{webView});

            // Permite utilização de Javascript.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            // Habilita o foco usando os D-Pads.
            webView.requestFocus(View.FOCUS_DOWN);

            // Controla as navegaões do website pela própria webview.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading in the same view keeps navigation in the app; returning true skips
                    // the default handling.
                    view.loadUrl(url);
                    return true;
                }
            });

            // Carrega o site.
            webView.loadUrl(aboutText);

        } else {

            // Não. Habilita o uso do conteúdo nativo.
            ViewUtils.setViewsVisible(true, new View[]{nativeContent});
            ViewUtils.setTextViewState((TextView) findViewById(R.id.textview_about_text));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshMenu();
    }
}
