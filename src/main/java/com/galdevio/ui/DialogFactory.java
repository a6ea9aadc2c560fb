/*
 * Builds dialogs from one inflated layout that holds a title, a message or a custom view, and up
 * to three buttons. DialogFactoryBuilder collects texts and listeners through chained setters, and
 * create() does all the view work. create() inflates the layout named "dialog_factory", fills the
 * title, and shows each button only when its text was set, hiding it otherwise. It then puts
 * either the message or the custom view in the middle area. Every resource is looked up by name
 * through ResourceHelper, so the style, the layout and each id must exist under those names.
 */
package com.galdevio.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.cleanmanager.ResourceHelper;

/**
 * 提供三种不同样式的Dialog样式：单按钮、双按钮、三按钮
 */
public class DialogFactory extends Dialog {
    
    private Context context;
    
    public DialogFactory(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }
    
    /**
     * Each setter stores one value and returns this for chaining; nothing is built until create()
     * is called.
     */
    public static class DialogFactoryBuilder{
        
        private Context context;
        private String title;
        private String message;
        private String leftButtonText;
        private String middleButtonText;
        private String rightButtonText;
        /**
         * Used only when message is null; it replaces the children of dialog_factory_content.
         */
        private View customView;
        private DialogInterface.OnClickListener leftListener;
        private DialogInterface.OnClickListener middleListener;
        private DialogInterface.OnClickListener rightListener;
        
        public DialogFactoryBuilder(Context context) {
            this.context = context;
        }
        
        /**
         * 设置消息
         */
        public DialogFactoryBuilder setMessage(String message) {
            this.message = message;
            return this;
        }
        
        /**
         * 设置Title
         */
        public DialogFactoryBuilder setTitle(int title){
            // The title is read from a string resource when it is set; if it is never set,
            // create() passes null, which a TextView shows as empty text.
            this.title =  (String) context.getText(title);
            return this;
        }
        
        /**
         * 设置位于最左侧的按钮内容及监听
         */
        public DialogFactoryBuilder setLeftButton(int positiveButtonText, DialogInterface.OnClickListener listener){
            this.leftButtonText =  (String) context.getText(positiveButtonText);
            this.leftListener = listener;
            return this;
        }
        
        /**
         * 位于中间的按钮内容及监听
         */
        public DialogFactoryBuilder setMiddleButton(int negativeButtonText,DialogInterface.OnClickListener listener){
            this.middleButtonText = (String) context.getText(negativeButtonText);
            this.middleListener = listener;
            return this;
        }
        
        public DialogFactory create(){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The theme is the "dialog" style, resolved by name.
            final DialogFactory dialog = new DialogFactory(context, ResourceHelper.getResourceId(context, "style", "dialog"));
            View layout = inflater.inflate(ResourceHelper.getResourceId(context, "layout", "dialog_factory"), null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            
            //设置dialog的标题
            ((TextView)layout.findViewById(ResourceHelper.getResourceId(context, "id", "dialog_factory_title"))).setText(title);
            
            //最左侧按钮
            if(leftButtonText != null){
                ((Button)layout.findViewById(ResourceHelper.getResourceId(context, "id", "btn_left"))).setText(leftButtonText);
                // A button that has text but no listener is shown, but gets no click handler here.
                if(leftListener != null){
                    ((Button)layout.findViewById(ResourceHelper.getResourceId(context, "id", "btn_left")))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Forwards the click with the dialog itself and BUTTON_POSITIVE;
                                // the wrapper does not dismiss the dialog, so the listener must do
                                // that if the dialog should close.
                                leftListener.onClick(dialog,
                                        DialogInterface.BUTTON_POSITIVE);
                            }
                        });
                }
            }else{
                // GONE takes the button out of the layout instead of leaving a blank slot.
                layout.findViewById(ResourceHelper.getResourceId(context, "id", "btn_left")).setVisibility(View.GONE);
            }
            
            //中间按钮
            if(middleButtonText != null){
                ((Button)layout.findViewById(ResourceHelper.getResourceId(context, "id", "btn_middle"))).setText(middleButtonText);
                if(middleListener != null){
                    ((Button)layout.findViewById(ResourceHelper.getResourceId(context, "id", "btn_middle")))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The middle button reports BUTTON_NEGATIVE, so one listener
                                // shared by several buttons can tell them apart.
                                middleListener.onClick(dialog,
                                        DialogInterface.BUTTON_NEGATIVE);
                            }
                        });
                }
            }else{
                layout.findViewById(ResourceHelper.getResourceId(context, "id", "btn_middle")).setVisibility(View.GONE);
            }
            
            //右侧按钮
            if(rightButtonText != null){
                ((Button)layout.findViewById(ResourceHelper.getResourceId(context, "id", "btn_right"))).setText(rightButtonText);
                if(rightListener != null){
                    ((Button)layout.findViewById(ResourceHelper.getResourceId(context, "id", "btn_right")))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The right button reports BUTTON_NEUTRAL.
                                rightListener.onClick(dialog,
                                        DialogInterface.BUTTON_NEUTRAL);
                            }
                        });
                }
            }else{
                layout.findViewById(ResourceHelper.getResourceId(context, "id", "btn_right")).setVisibility(View.GONE);
            }
            
            //设置dialog中间区域的消息
            if(message != null){
                ((TextView)layout.findViewById(ResourceHelper.getResourceId(context, "id", "dialog_factory_msg"))).setText(message);
            }else if(customView != null){
                ((LinearLayout)layout.findViewById(ResourceHelper.getResourceId(context, "id", "dialog_factory_content"))).removeAllViews();
                ((LinearLayout)layout.findViewById(ResourceHelper.getResourceId(context, "id", "dialog_factory_content"))).addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Makes the filled layout the dialog's content view; the message wins over customView
            // when both are set, and with neither set the content area stays as it was inflated.
            dialog.setContentView(layout);
            // Returned without being shown; the caller calls show().
            return dialog;
        }
    }
}
