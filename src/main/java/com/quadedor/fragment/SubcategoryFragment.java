/*
 * Lists the child categories of one category in a RecyclerView and routes a tap on a child. A
 * child that has children of its own opens their list; otherwise the tap opens a web view or the
 * agenda. The category id is passed as a string in the arguments bundle. onCreate reads it,
 * together with the category's name for the toolbar title, and onCreateView reuses it to load and
 * order the children. As the adapter's listener, this fragment receives the clicks.
 */
package com.quadedor.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadedor.MainActivity;
import com.quadedor.R;
import com.quadedor.data.Category;
import com.quadedor.database.CityContentManager;
import com.quadedor.util.adapters.SubcategoryAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class SubcategoryFragment extends QuadedorFragment implements
		SubcategoryAdapter.SubcategoryAdapterListener {

	// ************************************************
	// Static attributes
	// ************************************************
	/**
	 * String identifier of the fragment to use in FragmentManager
	 */
	protected static final String TAG = "SubcategoryFragment";

	/**
	 * Fragment argument to set the category id
	 */
	private static final String ARG_CATEGORY_ID = "categoryId";

	// ************************************************
	// Attributes
	// ************************************************
	private String categoryId;
	private String title;

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void requestToolbarTitle() {
		// title is null when onCreate could not load the category.
		setToolbarTitle(this.title, ANIMATION.NONE);
	}

	@Override
	public void requestToolbarRightIcon() {
		setToolbarRightButton(null, null);
	}

	@Override
	public void requestToolbarLeftIcon() {
		setToolbarLeftBackButton();
	}

	@Override
	public void requestToolbarColor() {
		setToolbarDefaultColor();
	}

	@Override
	protected void requestRequestedOrientation() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	// ************************************************
	// Constructors
	// ************************************************
	public static SubcategoryFragment newInstance(int categoryId) {
		SubcategoryFragment fragment = new SubcategoryFragment();
		Bundle args = new Bundle();
		// Stored as a string because the CityContentManager lookups used here take string ids.
		args.putString(ARG_CATEGORY_ID, String.valueOf(categoryId));
		fragment.setArguments(args);
		return fragment;
	}

	// ************************************************
	// Fragment life cycle methods
	// ************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing arguments bundle, or a null category from the lookup, raises a
		// NullPointerException that is swallowed. categoryId or title then stays null.
		try {
			categoryId = getArguments().getString(ARG_CATEGORY_ID);
			Category category = CityContentManager.getCategoryById(categoryId,
					getActivity());
			this.title = category.getName();
		} catch (NullPointerException e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_subcategory, container,
				false);
		RecyclerView recyclerView = (RecyclerView) view
				.findViewById(R.id.recycleriewSubcategory);
		ArrayList<Category> subcategories = CityContentManager
				.getCategoriesByParentId(categoryId, getActivity());
		// The list is sorted with Category.OrderComparator before the adapter sees it, so the rows
		// follow that order.
		Collections.sort(subcategories, new Category.OrderComparator());
		SubcategoryAdapter adapter = new SubcategoryAdapter(getActivity(),
				subcategories, this);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		return view;

	}

	@Override
	public void onItemClickListener(Category category, int position) {

		// Only the ids are needed here, to test whether the tapped category has children.
		ArrayList<String> subcategories = CityContentManager
				.getCategoriesIdsByParentId(String.valueOf(category.getId()),
						getActivity());

		// we look if it has categories under it
		if (subcategories != null && subcategories.size() > 0) {
			((MainActivity) getActivity()).navigationFragment
					.showResources(category);

		} else {
			// A category with no children opens a web view with its slug and name when
			// wannaShowWebView() is true; otherwise it opens the agenda.
			if (category.wannaShowWebView()) {
				((MainActivity) getActivity()).navigationFragment
						.showWebView(category.getSlug(), category.getName());
			} else {
				((MainActivity) getActivity()).navigationFragment
						.showAgenda();
			}
		}

	}
}
