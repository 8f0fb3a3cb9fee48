/*
 * Builds the player's picture page from the source type, contact name and contact photo of the
 * host PlayerActivity. onCreate picks the layout. Without pro features, with no photo and a source
 * type other than 1, it uses the native-ad layout; otherwise it uses the contact photo layout.
 * onCreateView fills the image with the photo or, when there is none, with the theme's
 * contactBigIcon. For source type 3 without pro features, it also creates a Panel in the root view
 * and releases it right away.
 */
package com.obvibex.callrecordercore.player;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.SettingsKeys;
import com.obvibex.callrecordercore.panel.Panel;
import com.obvibex.callrecordercore.panel.PanelFactory;

public class PlayerPhotoFragment extends Fragment {
	private String contactName = null;
	private int sourceType = 0;
	private Bitmap contactPhoto = null;
	private int layoutResId = 0;
	private Panel nativeAdHolder = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlayerActivity activity = (PlayerActivity)getActivity();
        sourceType = activity.getSourceType();
        contactName = activity.getContactName();
        contactPhoto = activity.getContactPhoto();
        
        // For example, a non-pro build with source type 3 and no photo gets the ad layout, and
        // onCreateView later adds the panel.
        if (!SettingsKeys.hasProFeatures && (contactPhoto == null) && (sourceType != 1) ) {
        	layoutResId = R.layout.player_native_ads;
        } else {
        	layoutResId = R.layout.player_contact_photo;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(layoutResId, container, false);
		
		if (SettingsKeys.hasProFeatures || sourceType == 1 || contactPhoto != null) {
			ImageView imageView = (ImageView) rootView.findViewById(R.id.imageViewPlayer);
			if (layoutResId == R.layout.player_contact_photo) {
				if (null != contactPhoto){
					imageView.setImageBitmap(contactPhoto);
				} else {
		            // getResourceId(0, 0) yields 0 when the theme lacks contactBigIcon; recycle
		            // returns the TypedArray after use.
		            TypedArray ta = getActivity().getTheme().obtainStyledAttributes(new int[] { R.attr.contactBigIcon });
		            if (ta != null){
	            		imageView.setImageResource(ta.getResourceId(0, 0));
	            		ta.recycle();
		            }
				}
			}
		}
		if (!SettingsKeys.hasProFeatures && sourceType == 3) {
			nativeAdHolder = PanelFactory.create(getActivity(), null, (ViewGroup)rootView, sourceType);
			nativeAdHolder.release();
		}
		
		return rootView;
	}
}
