package com.example.app;

import androidx.fragment.app.Fragment;

import com.github.talrilin.viewmodelinjector.SharedViewModel;
import com.github.talrilin.viewmodelinjector.ViewModel;

/**
 * A Fragment with a ViewModel of its own and one shared with its Activity
 */
public class MainFragment extends Fragment {

	/**
	 * The fragment's own counter
	 */
	@ViewModel
	CounterViewModel ownCounter;

	/**
	 * The activity's counter, the same instance as {@link MainActivity#counter}
	 */
	@SharedViewModel
	CounterViewModel sharedCounter;
}
