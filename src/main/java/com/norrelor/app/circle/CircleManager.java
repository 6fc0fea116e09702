/*
 * Exposes a native circle view to React Native under the name MCircle: React creates each
 * CircleView through this manager, sets its radius and color props, and gets a click event back. A
 * tap on the view dispatches a CircleClickEvent through the UI manager's event dispatcher. The
 * exported direct event constants map that event's name to the JavaScript prop onCircleClick.
 */
package com.norrelor.app.circle;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

/**
 * 圆圈view管理器
 * 负责view的创建 视图与事件的注册
 * 管理view生命周期
 */
public class CircleManager extends SimpleViewManager<CircleView> {
    private static final String ON_CIRCLE_CLICK = "onCircleClick";
    private static final String TOP_CIRCLE_CLICK = "topCircleClick";
    @Override
    public String getName() {
        return "MCircle";
    }
    @Override
    protected CircleView createViewInstance(ThemedReactContext reactContext) {
        return new CircleView(reactContext);
    }
    /**
     * Click event for one view, addressed by its view tag; its payload is always a map holding the
     * fixed message string MyMessage.
     */
    final class CircleClickEvent extends Event<CircleClickEvent> {
        protected CircleClickEvent(int viewTag) {
            super(viewTag);
        }
        @Override
        public String getEventName() {
            return TOP_CIRCLE_CLICK;
        }
        @Override
        public void dispatch(RCTEventEmitter rctEventEmitter) {
            //rctEventEmitter 是Rn事件的派发的主要机制
            WritableMap writableMap = Arguments.createMap();
            writableMap.putString("message", "MyMessage");
            rctEventEmitter.receiveEvent(getViewTag(),getEventName(),writableMap);
        }
    }
    @Override
    protected void addEventEmitters(final ThemedReactContext reactContext, final CircleView view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view's id serves as the React view tag, so the event reaches the JavaScript
                // component that owns this view.
                reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(new CircleClickEvent(view.getId()));
            }
        });
    }
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants(){
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        // This key must equal the name returned by CircleClickEvent.getEventName; if the two drift
        // apart, clicks no longer reach onCircleClick.
        builder.put("topCircleClick",MapBuilder.of("registrationName",ON_CIRCLE_CLICK));
        return builder.build();
    }
    @ReactProp(name = "radius")
    public void setRadius(CircleView view, Integer radius) {
        view.setRadius(radius);
    }
    @ReactProp(name = "color")
    public void setColor(CircleView view, Integer color) {
        view.setColor(color);
    }
}
