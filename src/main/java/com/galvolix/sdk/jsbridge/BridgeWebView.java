/*
 * Connects a web page and native code in both directions. The page calls JsInterface.callHandler,
 * and that call is moved to the main thread. It looks up the name in the map that registerHandler
 * fills and gives the handler a CallBackFunction built by replyTo. Native answers through that
 * callback, and native-started calls through callHandler, both go through dispatchMessage.
 * dispatchMessage builds a JSON object and evaluates it on the main thread. setExJs must run
 * before the page first uses the interface.
 */
package com.galvolix.sdk.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView that carries the JS bridge. The page calls the interface added by setExJs, which runs the
 * registered handler on the main thread; native code sends messages to the page through
 * WebViewJavascriptBridge._handleMessageFromNative.
 */
public class BridgeWebView extends WebView {

	private static final String TAG = BridgeWebView.class.getSimpleName();
	/**
	 * The %s gets the message's JSON text, so the page receives an object literal such as
	 * {"handlerName":"x","data":"y"}.
	 */
	private static final String JS_HANDLE_MESSAGE_FROM_NATIVE = "WebViewJavascriptBridge._handleMessageFromNative(%s);";

	/**
	 * Lookups happen only inside runOnMainThread. Registering again under the same name replaces
	 * the earlier handler.
	 */
	private final Map<String, BridgeHandler> mMessageHandlers = new HashMap<String, BridgeHandler>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public BridgeWebView(Context context) {
		this(context, null);
	}

	public BridgeWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Without JavaScript the page could neither reach the added interface nor run the scripts
		// that dispatchMessage evaluates.
		getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Adds the page-to-native interface under the given JavaScript name.
	 */
	@SuppressLint("JavascriptInterface")
	public void setExJs(String name) {
		addJavascriptInterface(new JsInterface(), name);
	}

	public void registerHandler(String handlerName, BridgeHandler handler) {
		// A null handler is ignored, so any handler already stored under that name stays in place.
		if (handler != null) {
			mMessageHandlers.put(handlerName, handler);
		}
	}

	public void callHandler(String handlerName) {
		callHandler(handlerName, null);
	}

	public void callHandler(String handlerName, String data) {
		dispatchMessage("handlerName", handlerName, "data", data);
	}

	/**
	 * Sends the page {nameKey: name, dataKey: data}; a null data is left out.
	 */
	private void dispatchMessage(String nameKey, String name, String dataKey, String data) {
		JSONObject message = new JSONObject();
		try {
			message.put(nameKey, name);
			message.putOpt(dataKey, data);
		} catch (JSONException e) {
			Log.e(TAG, "error:" + e.getMessage());
		}
		// This still runs after a JSONException and sends whatever keys were set before it. The
		// script text is built on the calling thread.
		final String script = String.format(JS_HANDLE_MESSAGE_FROM_NATIVE, message.toString());
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				evaluateJavascript(script, null);
			}
		});
	}

	private void runOnMainThread(Runnable runnable) {
		// On the main thread the script runs at once, so it keeps its order with the caller's
		// other work. From any other thread it is posted, because WebView methods must be called
		// on the UI thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mMainHandler.post(runnable);
		}
	}

	/**
	 * Turns the page's callbackId into a reply route, so the handler's answer goes back as
	 * responseId plus responseData. A null callbackId means the page wanted no answer, so any
	 * reply is dropped.
	 */
	private CallBackFunction replyTo(final String callbackId) {
		return new CallBackFunction() {
			@Override
			public void onCallBack(String data) {
				if (callbackId != null) {
					dispatchMessage("responseId", callbackId, "responseData", data);
				}
			}
		};
	}

	public class JsInterface {
		@JavascriptInterface
		public void callHandler(final String handlerName, final String data, final String callbackId) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					BridgeHandler handler = mMessageHandlers.get(handlerName);
					if (handler != null) {
						handler.handler(data, replyTo(callbackId));
					} else {
						Log.e(TAG, "no handler for " + handlerName);
					}
				}
			});
		}
	}
}
