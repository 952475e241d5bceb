/*
 * Starting the app hides the loading splash, shows the banner container and puts the home menu on
 * screen.
 */
package com.selmetec.MemoryTestPro;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void j1_startShowsHomeMenu() {
		startApp();
		assertEquals(View.GONE, activity.findViewById(R.id.loadingSplash).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bannersContainer).getVisibility());
		assertNotNull(screen().findViewById(R.id.startGame));
	}
}
