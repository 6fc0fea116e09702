// Stand-in for React Native's EventDispatcher: hands each event to the JS side's emitter.
package com.facebook.react.uimanager.events;

public class EventDispatcher {
    private RCTEventEmitter jsEventEmitter;

    public void setJSEventEmitter(RCTEventEmitter emitter) {
        jsEventEmitter = emitter;
    }

    public void dispatchEvent(Event event) {
        if (jsEventEmitter != null) {
            event.dispatch(jsEventEmitter);
        }
    }
}
