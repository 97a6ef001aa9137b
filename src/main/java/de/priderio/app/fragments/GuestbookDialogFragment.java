/*
 * Dialog with one text field and an insert button that appends the typed text, on a new line and
 * wrapped in an [img], [video] or [b] tag, to an EditText, then dismisses itself. newInstance
 * stores the dialog id and title as arguments, so an instance made anew by the system can still
 * pick its mode. The EditText comes through the constructor, or, when the dialog is made anew, is
 * looked up in the host activity's guestbook text area.
 */
package de.priderio.app.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.priderio.app.R;

/**
 * GuestbookDialogFragment
 *  Handles insertions of special features into textviews. 
 */
public class GuestbookDialogFragment extends DialogFragment {

	/**
	 * The id passed to newInstance picks the tag: image, video or bold.
	 */
	public static final int DIALOG_IMG_INSERT = 9000;
	public static final int DIALOG_YT_INSERT = 9001;
	public static final int DIALOG_BOLD_INSERT = 9002;

	private String title;
	private EditText entry;

	/**
	 * The id and title go into the arguments because the system rebuilds the dialog with the empty
	 * constructor, and onCreateView then reads them from there.
	 */
	static GuestbookDialogFragment newInstance(int id, String title,
			EditText entry) {

		GuestbookDialogFragment f = new GuestbookDialogFragment(title, entry);

		// Supply the dialog id and title as arguments.
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putString("title", title);
		f.setArguments(args);

		return f;
	}

	public GuestbookDialogFragment() {
		// Empty constructor required for making the dialog anew
	}

	public GuestbookDialogFragment(String title, EditText entry) {
		this.title = title;
		this.entry = entry;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_link, container, false);

		// An id other than the three constants leaves the insert button without a listener.
		int id = getArguments().getInt("id");

		final Button insert = (Button) view
				.findViewById(R.id.dialog_link_insert_btn);
		final TextView link = (TextView) view.findViewById(R.id.dialog_link);

		// made anew by the system: the title from the arguments, the entry field of the guestbook form
		if (entry == null) {
			title = getArguments().getString("title");
			entry = (EditText) getActivity().findViewById(R.id.profile_guestbook_textarea);
		}
		getDialog().setTitle(title);

		switch (id) {
		case DIALOG_IMG_INSERT:
			insert.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// For example, an entry "Hi" and the link "a.png" give "Hi\n[img]a.png[/img]";
					// concatenating the Editable turns it into plain text, so any styling in the
					// entry is dropped.
					entry.setText(entry.getText() + "\n[img]" + link.getText()
							+ "[/img]");
					dismiss();
				}
			});
			break;
		case DIALOG_YT_INSERT:
			// Only the hint differs between the modes; the field and the button stay the same.
			link.setHint("http://youtube...");

			insert.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					entry.setText(entry.getText() + "\n[video]"
							+ link.getText() + "[/video]");
					dismiss();
				}
			});
			break;

		case DIALOG_BOLD_INSERT:
			link.setHint("Text...");

			insert.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					entry.setText(entry.getText() + "\n[b]" + link.getText()
							+ "[/b]");
					dismiss();
				}
			});
			break;
		}

		return view;
	}
}
