/*
 * Shows the picture whose URL is in the "image_url" extra on the whole screen, loading it through
 * Picasso with a camera placeholder until it arrives.
 */
package com.selvinia.karthik.iris;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the picture at the "image_url" extra on the whole screen
 */
public class ImageActivity extends AppCompatActivity {

    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        imageView=findViewById(R.id.fullImage);
        // The intent must carry extras. The load runs asynchronously after onCreate returns.
        Picasso.with(this).load(getIntent().getExtras().getString("image_url"))
                .placeholder(R.drawable.round_camera_alt_white).into(imageView);
    }
}
