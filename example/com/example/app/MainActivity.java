package com.example.app;

import androidx.appcompat.app.AppCompatActivity;

import com.github.talrilin.viewmodelinjector.ViewModel;

/**
 * An Activity with two ViewModels of its own
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Assigned ViewModelProviders.of(this).get(CounterViewModel.class)
	 */
	@ViewModel
	CounterViewModel counter;

	/**
	 * Assigned ViewModelProviders.of(this).get(NameViewModel.class)
	 */
	@ViewModel
	NameViewModel name;
}
