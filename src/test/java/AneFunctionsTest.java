import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The extension's functions, called through ViewerAppContext.getFunctions() as AIR calls them. */
@RunWith(RobolectricTestRunner.class)
public class AneFunctionsTest {

	@Before
	public void startAir() throws Exception {
		AirStart.startAir();
	}

	@Test
	public void openMainActivityShowsHighlightsByDefault() {
		AirStart.call("OpenMainActivity");
		assertEquals(MMISMainActivity.class, AirStart.frontActivity().getClass());
		assertTrue(AirStart.screen(), AirStart.screen().contains("港照片"));
	}
}
