/*
 * Exposes the native CircleView to React Native as the component "MCircle", passing the radius and
 * color props straight to the view and reporting taps back to JavaScript. A click listener set in
 * addEventEmitters builds a CircleClickEvent that carries the view's tag and hands it to the UI
 * manager's event dispatcher. The dispatcher later calls the event's dispatch, which sends it
 * under the native name that getExportedCustomDirectEventTypeConstants maps to the onCircleClick
 * prop.
 */
package com.norrelor.living.views.circle;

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
import com.norrelor.app.circle.CircleView;

import java.util.Map;

public class CircleManager extends SimpleViewManager<CircleView> {

    @Override
    public String getName() {
        return "MCircle";
    }

    @Override
    protected CircleView createViewInstance(ThemedReactContext context) {
        return new CircleView(context);
    }

    /**
     * The boxed Integer type lets a cleared prop arrive as null, and that null is handed to the
     * view unchanged.
     */
    @ReactProp(name = "radius")
    public void setRadius(CircleView circle, Integer radius) {
        circle.setRadius(radius);
    }

    @ReactProp(name = "color")
    public void setColor(CircleView circle, Integer color) {
        circle.setColor(color);
    }

    private static final String ON_CIRCLE_CLICK = "onCircleClick";
    /**
     * Native event name, which must match both getEventName and the key in the exported constants,
     * or JavaScript never receives the click.
     */
    private static final String TOP_CIRCLE_CLICK = "topCircleClick";

    @Override
    protected void addEventEmitters(final ThemedReactContext context, final CircleView view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener's parameter hides the outer view, but both are the clicked
                // CircleView, so its id is the React tag the event is addressed to.
                context.getNativeModule(UIManagerModule.class).getEventDispatcher().
                        dispatchEvent(new CircleClickEvent(view.getId()));
            }
        });
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return MapBuilder.<String, Object>builder()
                .put(TOP_CIRCLE_CLICK, MapBuilder.of("registrationName", ON_CIRCLE_CLICK)).build();
    }

    final class CircleClickEvent extends Event<CircleClickEvent> {

        protected CircleClickEvent(final int viewTag) {
            super(viewTag);
        }

        @Override
        public String getEventName() {
            return TOP_CIRCLE_CLICK;
        }

        @Override
        public void dispatch(final RCTEventEmitter rctEventEmitter) {
            WritableMap event = Arguments.createMap();
            // The payload is a fixed message string and carries nothing about the click itself.
            event.putString("message", "MyMessage");
            rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
        }
    }
}
