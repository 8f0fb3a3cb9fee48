/*
 * Shows and edits the subject and body of the comment for the recording whose id arrives in the
 * host activity's intent under "id". onCreateView reads both strings from RecordingDatabase,
 * opening and closing it around the reads. onResume then takes a trimmed snapshot of the fields,
 * and onPause saves through SettingsKeys.saveCommentWithSync only when the trimmed text differs
 * from that snapshot. The edit fields are static so getSubject and getBody can be called without
 * an instance. Without pro features, and unless the player activity turns it off, clicking or
 * focusing either field stops playback.
 */
package com.obvibex.callrecordercore.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obvibex.callrecorder.R;
import com.obvibex.callrecordercore.RecordingDatabase;
import com.obvibex.callrecordercore.SettingsKeys;

public class CommentsFragment extends Fragment {
	/**
	 * Static and shared by every instance, so the most recently created view's fields are the ones
	 * read and saved.
	 */
	public static EditText subjectEdit = null;
	private static EditText bodyEdit = null; 
	public static CommentsFragment instance = null;
    /**
     * Stays 0 when the intent carries no "id" extra.
     */
    int commentId = 0;
	
	private RecordingDatabase commentDatabase = null;
	private String savedSubject = "";
	private String savedBody = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

	    View view = inflater.inflate(R.layout.comments_fragment, null);
        commentDatabase = new RecordingDatabase(getActivity());
        commentId = getActivity().getIntent().getIntExtra("id", 0);
		
		subjectEdit = (EditText)view.findViewById(R.id.editTextCommentSubjectFragment);
		bodyEdit = (EditText)view.findViewById(R.id.editTextCommentBodyFragment);

		// The host activity must be a PlayerActivity, or this cast fails.
		if (!SettingsKeys.hasProFeatures && !((PlayerActivity)getActivity()).isCommentPauseDisabled()) {
			attachClickPause(subjectEdit);
			attachClickPause(bodyEdit);

			attachFocusPause(subjectEdit);
			attachFocusPause(bodyEdit);
		}

		commentDatabase.open();
		String subject = commentDatabase.getCommentSubject(commentId);
		String body = commentDatabase.getCommentBody(commentId);
		commentDatabase.close();
		if ("" != subject)
			subjectEdit.setText(subject);
		if ("" != body)
			bodyEdit.setText(body);

        return view;
	}
	
	private void attachClickPause(EditText editControl) {
  		editControl.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				((PlayerActivity)getActivity()).setPlaying(false);
  			}
  		});
	}
	
	/**
	 * Focus covers entering a field (the first tap or keyboard navigation); the click listener
	 * covers taps on a field that already has focus.
	 */
	private void attachFocusPause(EditText editControl) {
  		editControl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
  			@Override
  			public void onFocusChange(View v, boolean hasFocus) {
  				if (hasFocus)
  					((PlayerActivity)getActivity()).setPlaying(false);
  			}
  		});
	}
	
	public static String getSubject() {
		// Before any view is created, this returns "" instead of failing.
		if (null == subjectEdit)
			return "";
        return subjectEdit.getText().toString();
    }
    public static String getBody() {
    	if (null == bodyEdit)
			return "";
        return bodyEdit.getText().toString();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Both sides are compared trimmed, so whitespace-only edits are not saved; for example, a
		// snapshot of "Call" and field text "Call  " count as unchanged.
		boolean isChanged = !(getSubject().trim().equals(savedSubject.trim()) && getBody().trim().equals(savedBody.trim()));
		if (isChanged == true)
			SettingsKeys.saveCommentWithSync(getActivity().getBaseContext(), commentDatabase, commentId, getSubject(), getBody());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The snapshot comes after onCreateView has filled the fields, so the loaded text itself
		// is never counted as an edit.
		savedSubject = getSubject().trim();
		savedBody = getBody().trim();
	}

}
