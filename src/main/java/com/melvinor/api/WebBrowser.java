/*
 * Wraps a WebView and drives it with injected javascript: URLs that read or set page content.
 * Results come back through a bridge object exposed to the page as ActionInterface. Each script is
 * an immediately invoked function that receives SCRIPT_KEY, a random UUID made per instance, and
 * passes it back to onAction. onAction forwards the payload to the HTMLParser only when the key
 * matches and the browser is not stopped. load clears the stopped flag and stop sets it, so
 * results that arrive after stop are dropped until the next load.
 */
package com.melvinor.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvinor.common.Logger;

import java.util.UUID;

public class WebBrowser {
  /**
   * Page scripts reach the bridge as window.ActionInterface, so this name must match the scripts
   * built below.
   */
  private static final String ACTION_INTERFACE = "ActionInterface";
  public static final String EXTRA_URL = "url";
  private static final int ACTION_EXTRACT = 0;
  
  private WebView mWebView;
  private HTMLParser mParser;
  /**
   * volatile because onAction runs on the WebView's JavaScript bridge thread, not the thread that
   * calls load and stop.
   */
  private volatile boolean mStopped;
  /**
   * Set once per instance before the constructor body runs, so both constructors register the
   * bridge with a key already in place.
   */
  private final String SCRIPT_KEY = genScriptKey();
  
  public WebBrowser(Context context) {
    mWebView = new WebView(context);
 	mWebView.addJavascriptInterface(new ActionInterface(), ACTION_INTERFACE);
  }

  public WebBrowser(WebView  wb) {
	mWebView = wb;
    mWebView.addJavascriptInterface(new ActionInterface(), ACTION_INTERFACE);
  }

  public void setParser(HTMLParser parser) {
    mParser = parser;
  }
  
  public void setWebViewClient(WebViewClient client) {
    mWebView.setWebViewClient(client);
  }
  
  public void setWebChromeClient(WebChromeClient client) {
    mWebView.setWebChromeClient(client);
  }
  
  public void callHTMLExtractScript() {
    // Returns right away. The page HTML reaches the parser later, through onAction, not as a
    // return value.
    mWebView.loadUrl(getHtmlScript());
  }
  
  /**
   * Sets the value property of the element with the given id on the current page. Both strings are
   * escaped for single-quoted JS literals, so quotes, backslashes and line breaks in them do not
   * end the literal.
   */
  public void callSetTextValueScript(String id, String value) {
	  String s = "";
	  
	  s += "javascript:(function(scriptSecretKey){ ";
	  s += "document.getElementById('" + escapeJsString(id) + "').value='" + escapeJsString(value) + "';";
	  // The key is passed in for a uniform wrapper, though this script never calls back into
	  // onAction.
	  s += " })('" + SCRIPT_KEY + "')";
	  
	  mWebView.loadUrl(s);  
  }
  
  /**
   * Reads the value of each element id in order and reports them joined with commas, action 0. For
   * fields {"First Name","Zip"} it builds _first_name_value and _zip_value (every character that
   * cannot be in a name becomes "_") and sends "_first_name_value + ',' + _zip_value". A comma
   * inside a value is indistinguishable from the separator. An empty array produces "var s = ;".
   */
  public void callExtractFields(String[] fields) {
	  String s = "";
	  
	  s += "javascript:(function(scriptSecretKey){ ";
	  StringBuilder accumVar = new StringBuilder();
	  for(int i=0; i<fields.length; i++) {
		  // \W turns every non-word character into "_", so ids such as "a-b" and "a b" both become
		  // _a_b_value, and the later var replaces the earlier.
		  String varName = "_" + fields[i].replaceAll("\\W", "_").toLowerCase() + "_value";
		  //extract individual fields
		  s += "var " + varName + " = document.getElementById('" + escapeJsString(fields[i]) + "').value;";
		  
		  //accumulate extracted values to string
		  if(accumVar.length() > 0) {
			  accumVar.append("+','+");
		  }
		  accumVar.append(varName);
	  }
	  
	  s += "var s = " + accumVar + ";";
	  // onAction does not branch on the action value; only the key and the stopped flag decide
	  // delivery.
	  s += "window.ActionInterface.onAction(scriptSecretKey, 0, s);";
	  s += " })('" + SCRIPT_KEY + "')";
	  
	  mWebView.loadUrl(s);  
  }
  
  public void load(String url) {
    // The flag is cleared before the new page starts, so scripts run on it can report back.
    mStopped = false;
    mWebView.stopLoading();
    mWebView.loadUrl(url);
  }
  
  public void stop() {
    mWebView.stopLoading();
    // Loading halts first. Then the flag makes onAction discard any callback already queued or
    // still running.
    mStopped = true;
  }
  
  /**
   * Every override only logs and defers to the base WebViewClient, so page handling is unchanged.
   * It replaces any client set earlier.
   */
  protected void setDefaultWebViewClient() {
    setWebViewClient(new WebViewClient() {
      @Override
      public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
      }

      @Override
      public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        super.onFormResubmission(view, dontResend, resend);
      }

      @Override
      public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        Logger.l("WebViewClient:onPageFinished(" + view + ", " + url + ")");
        super.onPageFinished(view, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.l("WebViewClient:onPageStarted(" + view + ", " + url + ", " + favicon + ")");
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.l("WebViewClient:onReceivedError(" + view + ", " + errorCode + ", " + description + ", " + failingUrl
            + ")");
        super.onReceivedError(view, errorCode, description, failingUrl);
      }

      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Logger.l("WebViewClient:onReceivedHttpAuthRequest(" + view + ", " + handler + ", " + host + ", " + realm
            + ")");
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
      }

      @Override
      public void onScaleChanged(WebView view, float oldScale, float newScale) {
        Logger.l("WebViewClient:onScaleChanged(" + view + ", " + oldScale + ", " + newScale + ")");
        super.onScaleChanged(view, oldScale, newScale);
      }

      @Override
      public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        Logger.l("WebViewClient:onTooManyRedirects(" + view + ", " + cancelMsg + ", " + continueMsg + ")");
        super.onTooManyRedirects(view, cancelMsg, continueMsg);
      }

      @Override
      public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        Logger.l("WebViewClient:onUnhandledKeyEvent(" + view + ", " + event + ")");
        super.onUnhandledKeyEvent(view, event);
      }

      @Override
      public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        Logger.l("WebViewClient:shouldOverrideKeyEvent(" + view + ", " + event + ")");
        return super.shouldOverrideKeyEvent(view, event);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.l("WebViewClient:shouldOverrideUrlLoading(" + view + ", " + url + ")");
        return super.shouldOverrideUrlLoading(view, url);
      }
    });
  }
  
  /**
   * Like the default client, these overrides log and then call the base WebChromeClient, which
   * leaves dialogs and windows with their default behavior.
   */
  protected void setDefaultWebChromeClient() {
    setWebChromeClient(new WebChromeClient() {


      @Override
      public void onCloseWindow(WebView window) {
        Logger.l("Chrome:onCloseWindow(" + window + ")");
        super.onCloseWindow(window);
      }

      @Override
      public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        Logger.l("Chrome:onCreateWindow(" + view + ", " + dialog + ", " + userGesture + ", " + resultMsg + ")");
        return super.onCreateWindow(view, dialog, userGesture, resultMsg);
      }

      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Logger.l("Chrome:onJsAlert(" + view + ", " + url + ", " + message + ", " + result + ")");
        return super.onJsAlert(view, url, message, result);
      }

      @Override
      public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        Logger.l("Chrome:onJsBeforeUnload(" + view + ", " + url + ", " + message + ", " + result + ")");
        return super.onJsBeforeUnload(view, url, message, result);
      }

      @Override
      public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Logger.l("Chrome:onJsConfirm(" + view + ", " + url + ", " + message + ", " + result + ")");
        return super.onJsConfirm(view, url, message, result);
      }

      @Override
      public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        Logger.l("Chrome:onJsPrompt(" + view + ", " + url + ", " + message + ", " + defaultValue + ", " + result
            + ")");
        return super.onJsPrompt(view, url, message, defaultValue, result);
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        Logger.l("Chrome:onProgressChanged(" + view + ", " + newProgress + ")");
        super.onProgressChanged(view, newProgress);
      }

      @Override
      public void onReceivedIcon(WebView view, Bitmap icon) {
        Logger.l("Chrome:onReceivedIcon(" + view + ", " + icon + ")");
        super.onReceivedIcon(view, icon);
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
        Logger.l("Chrome:onReceivedTitle(" + view + ", " + title + ")");
        super.onReceivedTitle(view, title);
      }

      @Override
      public void onRequestFocus(WebView view) {
        Logger.l("Chrome:onRequestFocus(" + view + ")");
        super.onRequestFocus(view);
      }
    });
  }
  
  private String getHtmlScript() {
	  String s = "";
	  
	  s += "javascript:(function(scriptSecretKey){ ";
	  // innerHTML leaves out the html element's own tag, so it is rewrapped in a bare <html> tag.
	  // The element's attributes and any doctype are not included.
	  s += "var s = '<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>';";
	  s += "window.ActionInterface.onAction(scriptSecretKey, 0, s);";
	  s += " })('" + SCRIPT_KEY + "')";
	  
	  return s;
  }

  // escapes text placed inside a single-quoted JS string literal
  private static String escapeJsString(String str) {
    // A null passes through unchanged. Concatenated into a script, it appears as the text null
    // inside the quotes.
    if(str == null) {
      return null;
    }
    // Backslashes are doubled first, so the escapes added for quotes and line breaks are not
    // doubled again. Example: a'b becomes a\'b.
    return str.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
  }

  public class ActionInterface {
    @JavascriptInterface
    public void onAction(String scriptSecretKey, int action, String params) {
      Logger.l("onAction called: " + params);

      // A call without this instance's UUID is logged and ignored, even if page script finds
      // window.ActionInterface.
      if(SCRIPT_KEY.compareTo(scriptSecretKey) == 0) {
        if(mStopped) {
          Logger.l("parser stopped");
        } else {
          if(mParser != null) {
            // The parser runs on the bridge thread, so any UI work it does must be posted to the
            // main thread.
            mParser.parse(params);
          }
        }
      } else {
        Logger.l("wrong script key");
      }
    }
  }
  
  /**
   * Receives whatever string a script sends through onAction. With no parser set, results are
   * logged and dropped.
   */
  public interface HTMLParser {
    public void parse(String html);
  }

  /**
   * Lets callers build their own scripts that call window.ActionInterface.onAction with the
   * accepted key.
   */
  public String getScriptKey() {
	return SCRIPT_KEY;
 }
  
  private String genScriptKey() {
    return UUID.randomUUID().toString();
  }
}
