/*
 * mraid.js: the MRAID API offered to ad creatives as window.mraid.
 *
 * Every call goes to the native bridge object "MraidController" (the @JavascriptInterface
 * methods of com.gemius.sdk.adocean.internal.mraid.JsMraidController). Getters of structured
 * values return JSON strings and setters take JSON strings. Native code delivers events by
 * calling mraid.onEvent(name, args...): error(message, action), ready(), stateChange(state),
 * sizeChange(width, height) and viewableChange(viewable).
 */
(function (window) {
    var bridge = MraidController;
    var listeners = {};

    function parse(json) {
        return JSON.parse(json);
    }

    function stringify(properties) {
        return JSON.stringify(properties || {});
    }

    var mraid = {
        getVersion: function () {
            return bridge.getVersion();
        },

        addEventListener: function (event, listener) {
            if (typeof listener !== 'function') {
                return;
            }
            (listeners[event] = listeners[event] || []).push(listener);
            if (event === 'sizeChange') {
                // The native side answers with the current size as a sizeChange event.
                bridge.onSizeChangeEventListenerAdded();
            }
        },

        /** Without a listener, removes every listener of the event. */
        removeEventListener: function (event, listener) {
            var list = listeners[event];
            if (!list) {
                return;
            }
            if (listener === undefined) {
                delete listeners[event];
                return;
            }
            var index = list.indexOf(listener);
            if (index >= 0) {
                list.splice(index, 1);
            }
        },

        /** Called by native code: passes the remaining arguments to the event's listeners. */
        onEvent: function (event) {
            var args = Array.prototype.slice.call(arguments, 1);
            var list = (listeners[event] || []).slice();
            for (var i = 0; i < list.length; i++) {
                list[i].apply(window, args);
            }
        },

        getState: function () {
            return bridge.getState();
        },

        getPlacementType: function () {
            return bridge.getPlacementType();
        },

        isViewable: function () {
            return bridge.isViewable();
        },

        open: function (url) {
            bridge.open(url);
        },

        close: function () {
            bridge.close();
        },

        /** The url is optional; without one the current ad is expanded. */
        expand: function (url) {
            bridge.expand(typeof url === 'string' ? url : null);
        },

        getExpandProperties: function () {
            return parse(bridge.getExpandProperties());
        },

        setExpandProperties: function (properties) {
            bridge.setExpandProperties(stringify(properties));
        },

        useCustomClose: function (useCustomClose) {
            bridge.useCustomClose(!!useCustomClose);
        },

        resize: function () {
            bridge.resize();
        },

        getResizeProperties: function () {
            return parse(bridge.getResizeProperties());
        },

        setResizeProperties: function (properties) {
            bridge.setResizeProperties(stringify(properties));
        },

        getOrientationProperties: function () {
            return parse(bridge.getOrientationProperties());
        },

        setOrientationProperties: function (properties) {
            bridge.setOrientationProperties(stringify(properties));
        },

        getCurrentPosition: function () {
            return parse(bridge.getCurrentPosition());
        },

        getDefaultPosition: function () {
            return parse(bridge.getDefaultPosition());
        },

        getMaxSize: function () {
            return parse(bridge.getMaxSize());
        },

        getScreenSize: function () {
            return parse(bridge.getScreenSize());
        },

        /** No device feature (sms, tel, calendar, storePicture, inlineVideo) is bridged. */
        supports: function (feature) {
            return false;
        }
    };

    window.mraid = mraid;
    bridge.mraidJsLoaded();
})(this);
