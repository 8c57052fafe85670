// Page side of the stand-in JsBridge (see stubs/com/github/lzyzsd/jsbridge/BridgeWebView.java).
// Messages go to Java through window.AndroidBridge.send(handlerName, data, callbackId).
(function () {
  if (window.WebViewJavascriptBridge) { return; }
  var handlers = {}, callbacks = {}, counter = 0;
  function str(v) { return v == null ? '' : (typeof v === 'string' ? v : JSON.stringify(v)); }
  function send(name, data, responseCallback) {
    var id = '';
    if (responseCallback) { id = 'js_cb_' + (++counter); callbacks[id] = responseCallback; }
    window.AndroidBridge.send(name || '', str(data), id);
  }
  window.WebViewJavascriptBridge = {
    registerHandler: function (name, fn) { handlers[name] = fn; },
    callHandler: function (name, data, responseCallback) { send(name, data, responseCallback); },
    // Unnamed message, answered by the Java default handler.
    send: function (data, responseCallback) { send('', data, responseCallback); },
    // Called by Java: run a registered handler; its reply goes back as "_response".
    _handle: function (name, data, id) {
      var fn = handlers[name];
      if (!fn) { return; }
      fn(data, function (reply) {
        if (id) { window.AndroidBridge.send('_response', str(reply), id); }
      });
    },
    // Called by Java with the reply to one of our calls.
    _reply: function (id, data) {
      var cb = callbacks[id];
      if (cb) { delete callbacks[id]; cb(data); }
    }
  };
  var ev = document.createEvent('Events');
  ev.initEvent('WebViewJavascriptBridgeReady', false, false);
  ev.bridge = window.WebViewJavascriptBridge;
  document.dispatchEvent(ev);
})();
