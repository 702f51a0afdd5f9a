/*
 * Shows a bottom sheet with a photo button and a sketch button, reports the tapped one to the
 * activity it is attached to as the word "photo" or "sketch", then closes itself. The host
 * activity becomes the listener in onAttach, so it has to implement BottomSheetListener.
 */
package com.selvinia.karthik.iris;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Bottom sheet of a chat's extra button: "photo" or "sketch", passed to the host activity
 */
public class BottomSheet extends BottomSheetDialogFragment {

    private BottomSheetListener listener;

    public interface BottomSheetListener {
        void onButtonClicked(String text);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.bottom_sheet,container,false);
        View.OnClickListener click=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any button other than photoButton reports "sketch", and only the two buttons
                // below get this listener.
                listener.onButtonClicked(v.getId()==R.id.photoButton ? "photo" : "sketch");
                dismiss();
            }
        };
        view.findViewById(R.id.photoButton).setOnClickListener(click);
        view.findViewById(R.id.sketchButton).setOnClickListener(click);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement BottomSheetListener.
        listener=(BottomSheetListener)context;
    }
}
