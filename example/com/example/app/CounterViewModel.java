package com.example.app;

/**
 * A ViewModel holding a count
 */
public class CounterViewModel extends androidx.lifecycle.ViewModel {

	/**
	 * The count so far
	 */
	public int count;
}
