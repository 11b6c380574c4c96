/*
 * Shows a fixed series of help images in a swipeable gallery, with previous and next arrows and a
 * title giving the page out of the total. onCreate loads the images and wires the arrows. After
 * each page move, updateControls refreshes the arrows and title. Pause and resume send paired
 * client messages and toggle keep-screen-on.
 */
package com.raltevex.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.raltevex.cbip.R;
import com.raltevex.mainapp.AppPreferences;
import com.raltevex.widget.gallery.MediaGallery;

import java.util.ArrayList;

public class HelpActivity extends FragmentActivity implements View.OnTouchListener, MediaGallery.OnGalleryListener {

	private MediaGallery pager;
	/**
	 * Drawable ids in page order; the list size is the page count that bounds navigation in
	 * updateControls and onSwipe.
	 */
	private ArrayList<Integer> helpImages;
	private ImageView prevButton;
	private ImageView nextButton;
	private AppPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		this.preferences = new AppPreferences(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		helpImages = new ArrayList<Integer>();
		helpImages.add(R.drawable.help_01);
		helpImages.add(R.drawable.help_02);
		helpImages.add(R.drawable.help_03);
		
		pager = findViewById(R.id.pager);
		pager.setImages(getSupportFragmentManager(), helpImages);
		prevButton = findViewById(R.id.imageViewHelpPrev);
		nextButton = findViewById(R.id.imageViewHelpNext);
		
		prevButton.setOnClickListener(new HelpPrevClickListener(this));
		nextButton.setOnClickListener(new HelpNextClickListener(this));
		// Sets the arrows and title for the starting page before any input.
		updateControls();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		return true;
	}

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	System.gc();
    }

    // Hides the arrows at the first/last page and shows the page number in the title
    private void updateControls(){
    	if(pager.getCurrentItem() == 0){
    		prevButton.setVisibility(View.GONE);
    	}else{
    		prevButton.setVisibility(View.VISIBLE);
    	}
    	// With three images, index 2 gives 2+1 == 3, so the next arrow is hidden on the last page.
    	if(pager.getCurrentItem()+1 == helpImages.size()){
    		nextButton.setVisibility(View.GONE);
    	}else{
    		nextButton.setVisibility(View.VISIBLE);
    	}
    	
    	// The format receives the 1-based page and the total, so index 1 of three passes 2 and 3.
    	this.getActionBar().setTitle(String.format(getString(R.string.title_activity_help), pager.getCurrentItem()+1, helpImages.size()));
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		it.dravelia.midland.MidlandClient.getInstance().sendMessage(5920, 1, 0, null);
		if(preferences.isKeepScreenOn()){
			// The flag is added in onResume and cleared here under the same preference check.
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Sends 0 as the second argument where onPause sends 1.
		it.dravelia.midland.MidlandClient.getInstance().sendMessage(5920, 0, 0, null);
		if(preferences.isKeepScreenOn()){
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onTap() {
		
	}

	@Override
	public void onSwipe(boolean previous) {
		// On index 2 of three, 2 < 2 fails, so a forward swipe on the last page does nothing; each
		// real move then calls updateControls.
		if (!previous && pager.getCurrentItem() < helpImages.size() - 1) {
			pager.movePage(1);
			updateControls();
		}
		if (previous && pager.getCurrentItem() > 0) {
			pager.movePage(-1);
			updateControls();
		}
	}
}
