package com.ralleren.tvslide4droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * PDF documents from the start, as a MasterDB list gives them: one shown page by page (DesignPDFView)
 * and one in the touch viewer (DesignPDFViewInteractive), both through pdfium. Here pdfium's native
 * code doesn't load: the touch viewer's loading reports its error, and a document that doesn't open
 * (the file isn't there) takes DesignPDFView's way out. A document that is there would reach pdfium's
 * native calls, whose UnsatisfiedLinkError DesignPDFView doesn't catch: this host can't show one.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfDocumentsTest {

	private PlayerRun run;

	@After
	public void stop() {
		run.stop();
	}

	@Test
	public void aDocumentThatDoesntOpenGoesOnToTheNextOneInTheTouchViewer() throws Exception {
		run = new PlayerRun();
		run.served.put("/TVTSlide/demo/touch.pdf", "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.UTF_8));
		// pages 2 to 3 turned each 2 s; then pages 1 to 3 with no duration: the touch viewer
		run.served.put("/medias/misc/databases/masterdb.xml", ("<TVTDatabase><Flag2>0</Flag2><Var4>pdfdb</Var4>"
				+ entry(1, "gone.pdf", "<TVTAwesomiumParams><var1>2</var1><var2>3</var2><var3>2</var3></TVTAwesomiumParams>")
				+ entry(2, "touch.pdf", "<TVTAwesomiumParams><var1>1</var1><var2>3</var2><var3>-1</var3></TVTAwesomiumParams>")
				+ "</TVTDatabase>").getBytes(StandardCharsets.UTF_8));
		run.schedule("schedules\\schedule.xml", PlayerRun.command("TVTMasterDatabase", "masterdb.xml") + PlayerRun.command("TVTMasterDatabaseEnd"));
		run.start("[Media]", "ZeroDurationOverride=0");

		run.waitFor(15, s -> find(run.controller.get().baseLayout, DesignPDFViewInteractive.class) != null);
		assertNotNull("the touch viewer", find(run.controller.get().baseLayout, DesignPDFViewInteractive.class));
		ELMasterDB masterDB = (ELMasterDB) run.controller.get().baseListManager.getList("schedules\\schedule.xml").elementList.get(0);
		ELPDFDocument paged = (ELPDFDocument) masterDB.dynPlayList.elementList.get(0);
		ELPDFDocument touch = (ELPDFDocument) masterDB.dynPlayList.elementList.get(1);
		// marked played once its view is on screen
		run.waitFor(5, s -> touch.lastPlayed != null);
		// the paged document was shown first (its view ended at once: the file isn't there)
		assertNotNull(paged.lastPlayed);
		assertTrue(paged.lastPlayed.getTime() <= touch.lastPlayed.getTime());
		// pages are counted from 1 in the list and from 0 in the view
		assertEquals(1, paged.getParams().startPage);
		assertEquals(2, paged.getParams().endPage);
		assertEquals(2000, paged.getParams().pageDuration);
		assertFalse(paged.getParams().interactive);
		assertTrue(touch.getParams().interactive);
	}

	private static String entry(int id, String media, String params) {
		return "<ITEM><id>" + id + "</id><titre>media : " + media + "</titre><media>" + media + "</media><tvtdur>6</tvtdur><tvtparam1>"
				+ Base64.getEncoder().encodeToString(params.getBytes(StandardCharsets.UTF_8)) + "</tvtparam1><validate>true</validate></ITEM>";
	}

	private static View find(View v, Class<?> type) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (type.isInstance(v)) return v;
		for (int i = (v instanceof ViewGroup) ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}
}
