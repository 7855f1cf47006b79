package com.example.app;

/**
 * A ViewModel holding a name
 */
public class NameViewModel extends androidx.lifecycle.ViewModel {

	/**
	 * The name entered
	 */
	public String name;
}
