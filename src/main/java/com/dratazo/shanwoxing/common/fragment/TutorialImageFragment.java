/*
 * Shows one tutorial page. newInstance stores the item and page number in the fragment arguments,
 * onCreate reads them back, and onCreateView inflates the page, tags it with its page number and
 * loads the item's drawable through ImageLoader.
 */
package com.dratazo.shanwoxing.common.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.model.TutorialItem;

/**
 * 教程图片
 * 
 */
public class TutorialImageFragment extends Fragment {
	private static final String ARG_TUTORIAL_ITEM = "arg_tut_item";
	private static final String ARG_PAGE = "arg_page";

	int page;
	private TutorialItem tutorialItem;

	/**
	 * Data passed through setArguments is saved and restored with the fragment, so it survives
	 * recreation by the system.
	 */
	public static TutorialImageFragment newInstance(TutorialItem tutorialItem, int page) {
		TutorialImageFragment tutorialImageFragment = new TutorialImageFragment();

		Bundle args = new Bundle();
		args.putParcelable(ARG_TUTORIAL_ITEM, tutorialItem);
		args.putInt(ARG_PAGE, page);
		tutorialImageFragment.setArguments(args);

		return tutorialImageFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		tutorialItem = args.getParcelable(ARG_TUTORIAL_ITEM);
		page = args.getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_help_tutorial_image, container, false);
		view.setTag(page);
		ImageView imageView = view.findViewById(R.id.fragment_help_tutorial_imageview);

		if (tutorialItem.getImageRes() != -1) {
			String drawable = new StringBuilder("drawable://").append(tutorialItem.getImageRes())
					.toString();
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(drawable, imageView);
		}
		return view;
	}

	// support-v4 wraps the view in a frame before adding it to the pager: the page's tag goes there too
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setTag(page);
	}

}
