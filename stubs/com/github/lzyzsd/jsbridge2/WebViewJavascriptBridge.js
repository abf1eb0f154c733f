// Stand-in for the JsBridge library's page script (com.github.lzyzsd.jsbridge2), injected by
// BridgeWebViewClient on page finish. Page side of the yy:// message queue described in BridgeWebView.java.
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var sendMessageQueue = [];
    var messageHandlers = {};
    var responseCallbacks = {};
    var defaultHandler = null;
    var receiveMessageQueue = [];
    var uniqueId = 1;
    var messagingIframe = document.createElement('iframe');
    messagingIframe.style.display = 'none';
    document.documentElement.appendChild(messagingIframe);

    function doSend(message, responseCallback) {
        if (responseCallback) {
            var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            responseCallbacks[callbackId] = responseCallback;
            message.callbackId = callbackId;
        }
        sendMessageQueue.push(message);
        messagingIframe.src = 'yy://__QUEUE_MESSAGE__/';
    }

    function dispatchMessageFromNative(messageJSON) {
        setTimeout(function () {
            var message = JSON.parse(messageJSON);
            if (message.responseId) {
                var callback = responseCallbacks[message.responseId];
                if (callback) {
                    callback(message.responseData);
                    delete responseCallbacks[message.responseId];
                }
                return;
            }
            var responseCallback;
            if (message.callbackId) {
                var callbackResponseId = message.callbackId;
                responseCallback = function (responseData) {
                    doSend({responseId: callbackResponseId, responseData: responseData});
                };
            }
            var handler = messageHandlers[message.handlerName] || defaultHandler;
            if (handler) {
                handler(message.data, responseCallback);
            }
        });
    }

    window.WebViewJavascriptBridge = {
        init: function (handler) {
            defaultHandler = handler;
            var queued = receiveMessageQueue;
            receiveMessageQueue = null;
            for (var i = 0; i < queued.length; i++) {
                dispatchMessageFromNative(queued[i]);
            }
        },
        send: function (data, responseCallback) {
            doSend({data: data}, responseCallback);
        },
        registerHandler: function (handlerName, handler) {
            messageHandlers[handlerName] = handler;
        },
        callHandler: function (handlerName, data, responseCallback) {
            doSend({handlerName: handlerName, data: data}, responseCallback);
        },
        _fetchQueue: function () {
            var messageQueueString = JSON.stringify(sendMessageQueue);
            sendMessageQueue = [];
            messagingIframe.src = 'yy://return/_fetchQueue/' + encodeURIComponent(messageQueueString);
        },
        _handleMessageFromNative: function (messageJSON) {
            if (receiveMessageQueue) {
                receiveMessageQueue.push(messageJSON);
            } else {
                dispatchMessageFromNative(messageJSON);
            }
        }
    };

    var readyEvent = document.createEvent('Events');
    readyEvent.initEvent('WebViewJavascriptBridgeReady');
    readyEvent.bridge = window.WebViewJavascriptBridge;
    document.dispatchEvent(readyEvent);
})();
