package com.lorlavia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Before
	public void setUp() {
		App.reset();
	}

	@Test
	public void opensWithStoryRows() throws Exception {
		MmsMegActivity activity = App.open(true);
		ListView story = App.story(activity);
		assertEquals(3, story.getChildCount());
		assertEquals(activity.getString(R.string.subject),
				((TextView) story.getChildAt(0).findViewById(R.id.Title)).getText().toString());
		assertEquals(activity.getString(R.string.mms_title),
				((TextView) story.getChildAt(1).findViewById(R.id.mms_text_title)).getText().toString());
		assertEquals(activity.getString(R.string.textmess),
				((TextView) story.getChildAt(2).findViewById(R.id.Text)).getText().toString());
	}

	@Test
	public void menuItemOpensStatusWithTenRows() throws Exception {
		MmsMegActivity activity = App.open(true);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.status));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Status.class.getName(), intent.getComponent().getClassName());
		Status status = Robolectric.buildActivity(Status.class, intent).setup().get();
		assertEquals(10, ((ListView) status.findViewById(R.id.Status)).getAdapter().getCount());
	}
}
