/*
 * Each test signs in through openMyCameras and acts on the list or on AddCameraFragment's form. It
 * then waits for the rows it expects and checks the result on the service side by fetching the
 * tree with tree() and searching it with find(). Long-press options, the add-new menu and
 * confirmations all act on latestAlert() or the latest dialog. Each helper therefore assumes the
 * dialog it needs is the newest one, and calls must come in the order the UI opens them. The demo
 * tab test starts without signing in.
 */
package com.valberia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.valberia.android.model.User;
import com.welrozo.android.framework.utilities.XMLObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Adding, editing, deleting and moving cameras and folders from the my cameras tab. */
@RunWith(RobolectricTestRunner.class)
public class CameraManagementTest extends AppTestCase {
	/**
	 * The root folder's rows in the order the list shows them, reused wherever a test returns to
	 * the root.
	 */
	private static final String[] ROOT = { "Home", "Office", "Storage unit", "Driveway", "Garage" };

	private void openMyCameras() throws Exception {
		signIn();
		start();
		waitForRows(ROOT);
	}

	/** The stand-in's camera tree, as the next getCameraTree answers it. */
	private XMLObject tree() throws Exception {
		// The query carries the signed-in user's id and session id, so this only works after
		// signIn; the CameraTree child is the root that find() walks.
		User user = app().getUser();
		return standIn("camera/getCameraTree?user_id=" + user.getUserId() + "&session_id=" + user.getSessionId()).get("CameraTree");
	}

	/** The item of that tag and name anywhere in the tree, with its parent folder's id in "parent". */
	private static XMLObject find(XMLObject folder, String tag, String name) {
		// Depth-first: each child is tested before its subtree is searched, and a folder's subtree
		// is searched before its later siblings, so the first match in document order wins.
		for (XMLObject item : folder) {
			if (item.getTag().equals(tag) && name.equals(item.getValue("Name"))) {
				// Records the enclosing folder's FolderId as a "parent" param on the item; the
				// root has no FolderId, so the default "0" is used, as for Garage at the root.
				item.getParams().put("parent", folder.getValue("FolderId", "0"));
				return item;
			}
			// Only Folder elements are searched into; anything nested under a Camera element is
			// never found.
			XMLObject inside = item.getTag().equals("Folder") ? find(item, tag, name) : null;
			if (inside != null) {
				return inside;
			}
		}
		// Tests rely on null to assert that a camera or folder was never added or has been
		// deleted.
		return null;
	}

	/**
	 * Calls the list's long-click listener directly and picks an option by index; the tests use 1
	 * for delete and 2 for edit or rename.
	 */
	private void chooseOption(String row, int option) {
		list().getOnItemLongClickListener().onItemLongClick(list(), row(row), rows().indexOf(row), 0);
		shadowOf(latestAlert()).clickOnItem(option);
	}

	/**
	 * Presses the newest alert's positive button, then settles before the caller checks the rows.
	 */
	private void confirm() throws Exception {
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	private View form() {
		return shown(tabs).getView();
	}

	private void waitForForm() throws Exception {
		// Ready only once AddCameraFragment is shown and its model spinner has an adapter;
		// checking just the fragment would race the spinners being filled.
		waitFor("the brands", new Callable<Boolean>() {
			public Boolean call() {
				return shown(tabs) instanceof AddCameraFragment
						&& ((Spinner) form().findViewById(R.id.modelSpin)).getAdapter() != null;
			}
		});
	}

	/** The options menu's "add new", then camera (0) or folder (1). */
	private void addNew(int what) {
		// clickMenuItem takes an item id, and Menu.NONE is 0, the id the add-new item is clicked
		// by here.
		shadowOf(tabs).clickMenuItem(Menu.NONE);
		shadowOf(latestAlert()).clickOnItem(what);
	}

	private void fill(int field, String text) {
		((EditText) form().findViewById(field)).setText(text);
	}

	private void submit() throws Exception {
		form().findViewById(R.id.submit).performClick();
	}

	/**
	 * Types into the newest dialog and presses add; the dialog is returned so a caller can check
	 * it stayed open after a refused name.
	 */
	private Dialog folderDialog(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.name)).setText(name);
		dialog.findViewById(R.id.add).performClick();
		return dialog;
	}

	private void dragOnto(String from, String to) throws Exception {
		int[] target = new int[2];
		row(to).getLocationInWindow(target);
		// The offset of 150 and 10 puts the drop inside the target row, away from its left edge,
		// where a drop moves the item up a level instead.
		drag(from, target[0] + 150, target[1] + 10);
	}

	@Test
	public void addCameraFillsTheSpinnersAndAddsTheCamera() throws Exception {
		openMyCameras();
		addNew(0);
		waitForForm();
		Spinner brands = (Spinner) form().findViewById(R.id.brandSpin);
		Spinner models = (Spinner) form().findViewById(R.id.modelSpin);
		assertEquals("Acme", brands.getSelectedItem().toString());
		// Position 0 of the model spinner is the unknown entry, so setSelection(1) picks the first
		// real model, which the tree check expects to be A1.
		assertEquals(string(R.string.unknown), models.getAdapter().getItem(0));
		models.setSelection(1);
		fill(R.id.nameInput, "Porch");
		fill(R.id.globalUrlInput, "http://porch.service.example");
		// No storage unit: the local URL may be left as the form offers it.
		submit();
		waitForRows("Home", "Office", "Storage unit", "Driveway", "Garage", "Porch");
		XMLObject porch = find(tree(), "Camera", "Porch");
		// The untouched local URL is stored empty; the second argument of getValue is the default
		// when the element is absent.
		assertEquals("", porch.getValue("LocalURL", ""));
		assertEquals("Acme", porch.getValue("Brand"));
		assertEquals("A1", porch.getValue("Model"));
		// FolderId "0" puts the new camera at the root, where the list was open.
		assertEquals("0", porch.getValue("FolderId"));
	}

	@Test
	public void editCameraUpdatesIt() throws Exception {
		openMyCameras();
		chooseOption("Garage", 2);
		waitForForm();
		// The brand cannot be changed when editing an existing camera.
		assertFalse(form().findViewById(R.id.brandSpin).isEnabled());
		assertEquals("Garage", ((EditText) form().findViewById(R.id.nameInput)).getText().toString());
		fill(R.id.nameInput, "Garage east");
		submit();
		waitForRows("Home", "Office", "Storage unit", "Driveway", "Garage east");
		// CameraId stays "100", so the edit renamed the existing camera instead of adding one.
		assertEquals("100", find(tree(), "Camera", "Garage east").getValue("CameraId"));
	}

	@Test
	public void formChecksItsFieldsInOrder() throws Exception {
		openMyCameras();
		addNew(0);
		waitForForm();
		// Each case is name, username, global URL, local URL and expected message; each fixes the
		// field the previous case broke and breaks the next, so validation must stop at the first
		// bad field in this order.
		String[][] cases = {
				{ "a", "", "", "", string(R.string.please_enter_a_name_of_at_least_two_characters_for_the_camera) },
				{ "Bad<name", "", "", "", string(R.string.camera_name_contains_illegal_characters) },
				{ "Porch", "us!er", "", "", string(R.string.the_username_or_password_contains_illegal_characters) },
				{ "Porch", "user", "not a url", "", string(R.string.the_given_url_is_incorrect) },
				{ "Porch", "user", "http://porch.service.example", "bad url", string(R.string.this_local_url_is_not_valid) } };
		for (String[] c : cases) {
			fill(R.id.nameInput, c[0]);
			fill(R.id.usernameInput, c[1]);
			fill(R.id.globalUrlInput, c[2]);
			fill(R.id.localUrlInput, c[3]);
			submit();
			assertEquals(c[4], alertMessage());
			latestAlert().dismiss();
		}
		// Every case failed before reaching the service, so no Porch camera may exist.
		assertNull(find(tree(), "Camera", "Porch"));
	}

	@Test
	public void serviceRefusalsShowTheirDialogs() throws Exception {
		openMyCameras();
		addNew(0);
		waitForForm();
		// These inputs get past the form's own checks but are refused by the service: a name
		// already used at the root, a global URL on a private network, a local URL equal to the
		// global one, and a username with a space.
		final String[][] cases = {
				{ "Garage", "user", "http://porch.service.example", "http://192.168.1.30", string(R.string.the_name_entered_for_the_camera_is_not_allowed) },
				{ "Porch", "user", "http://192.168.1.5", "http://192.168.1.30", string(R.string.the_given_url_is_incorrect) },
				{ "Porch", "user", "http://porch.service.example", "http://porch.service.example", string(R.string.this_local_url_is_not_valid) },
				{ "Porch", "us er", "http://porch.service.example", "http://192.168.1.30", string(R.string.the_username_or_password_contains_illegal_characters) } };
		for (final String[] c : cases) {
			fill(R.id.nameInput, c[0]);
			fill(R.id.usernameInput, c[1]);
			fill(R.id.globalUrlInput, c[2]);
			fill(R.id.localUrlInput, c[3]);
			submit();
			// The refusal comes back asynchronously, so the alert is polled; the expected text
			// doubles as the wait's description.
			waitFor(c[4], new Callable<Boolean>() {
				public Boolean call() {
					return c[4].equals(alertMessage());
				}
			});
			latestAlert().dismiss();
		}
		// The form stays open after every refusal.
		assertTrue(shown(tabs) instanceof AddCameraFragment);
		assertNull(find(tree(), "Camera", "Porch"));
	}

	@Test
	public void deleteCameraAsksThenDeletes() throws Exception {
		openMyCameras();
		chooseOption("Garage", 1);
		// The confirmation is the formatted string with the camera's name filled in.
		assertEquals(getString(R.string.are_you_sure_you_want_to_delete, "Garage"), alertMessage());
		confirm();
		waitForRows("Home", "Office", "Storage unit", "Driveway");
		assertNull(find(tree(), "Camera", "Garage"));

		// It stays gone when the list is built again from the stored tree.
		list().performItemClick(null, rows().indexOf("Home"), 0);
		waitForRows("Front door", "Garden");
		tabs.onBackPressed();
		waitForRows("Home", "Office", "Storage unit", "Driveway");
	}

	private String getString(int id, Object... args) {
		return app().getString(id, args);
	}

	@Test
	public void foldersAreAddedRenamedAndDeleted() throws Exception {
		openMyCameras();
		addNew(1);
		// A blank name keeps the dialog open and gives a toast rather than an alert, unlike the
		// too-short and illegal-character names below.
		assertTrue(folderDialog(" ").isShowing());
		assertEquals(string(R.string.please_enter_folder_name), ShadowToast.getTextOfLatestToast());
		addNew(1);
		folderDialog("a");
		assertEquals(string(R.string.folder_name_validation), alertMessage());
		addNew(1);
		folderDialog("Bad<name");
		assertEquals(string(R.string.folder_name_contains_illegal_characters), alertMessage());

		addNew(1);
		folderDialog("Attic");
		waitForRows("Attic", "Home", "Office", "Storage unit", "Driveway", "Garage");
		// A folder added from the root gets ParentId "0".
		assertEquals("0", find(tree(), "Folder", "Attic").getValue("ParentId"));

		chooseOption("Office", 2);
		folderDialog("Works");
		// The renamed folder takes a different place among the rows, as the expected order shows.
		waitForRows("Attic", "Home", "Storage unit", "Works", "Driveway", "Garage");
		assertNotNull(find(tree(), "Folder", "Works"));

		chooseOption("Home", 1);
		confirm();
		waitForRows("Attic", "Storage unit", "Works", "Driveway", "Garage");
		assertNull(find(tree(), "Folder", "Home"));
		// Deleting Home keeps its cameras: Front door moves to the root, FolderId "0".
		assertEquals("0", find(tree(), "Camera", "Front door").getValue("FolderId"));
	}

	@Test
	public void draggingMovesIntoFoldersAndUpToTheParent() throws Exception {
		openMyCameras();
		dragOnto("Garage", "Home");
		// The message names the dragged row first, then the target folder.
		assertEquals(getString(R.string.are_you_sure_you_want_to_move, "Garage", "Home"), alertMessage());
		confirm();
		waitForRows("Home", "Office", "Storage unit", "Driveway");
		// Garage now carries Home's folder id, which the tree gives as "10".
		assertEquals("10", find(tree(), "Camera", "Garage").getValue("FolderId"));

		dragOnto("Office", "Home");
		confirm();
		waitForRows("Home", "Storage unit", "Driveway");
		// Folders move the same way, with Office's ParentId becoming "10".
		assertEquals("10", find(tree(), "Folder", "Office").getValue("ParentId"));

		list().performItemClick(null, rows().indexOf("Home"), 0);
		// Inside Home, the moved folder Office is listed before the cameras.
		waitForRows("Office", "Front door", "Garage", "Garden");
		// Past the left edge of the list, the camera goes up to the parent folder.
		int[] target = new int[2];
		row("Front door").getLocationInWindow(target);
		drag("Front door", target[0] + 5, target[1] + 10);
		confirm();
		// The move up gives FolderId "0", the root, which is Home's parent.
		assertEquals("0", find(tree(), "Camera", "Front door").getValue("FolderId"));
		tabs.onBackPressed();
		// Back at the root, Front door appears after the other rows.
		waitForRows("Home", "Storage unit", "Driveway", "Front door");
	}

	@Test
	public void movesIntoOrOutOfTheStorageUnitAreRefused() throws Exception {
		openMyCameras();
		dragOnto("Garage", "Storage unit");
		// A drop onto the storage unit is refused straight away with its own message, without a
		// move confirmation.
		assertEquals(string(R.string.lsu_moving_not_allowed), alertMessage());
		latestAlert().dismiss();
		list().performItemClick(null, rows().indexOf("Storage unit"), 0);
		// Opening the storage unit shows its own camera, Yard.
		waitForRows("Yard");
		tabs.onBackPressed();
		waitForRows(ROOT);
		// Dragging the storage unit itself into a folder is refused too.
		dragOnto("Storage unit", "Home");
		assertEquals(string(R.string.lsu_moving_not_allowed), alertMessage());
		// getParameter reads the "parent" param find() set, confirming Garage never left the root.
		assertEquals("0", find(tree(), "Camera", "Garage").getParameter("parent"));
		assertEquals("0", find(tree(), "Folder", "Storage unit").getValue("ParentId"));
	}

	@Test
	public void demoTabListsThePublicCamerasWithTheirSnapshots() throws Exception {
		start();
		// The demo tab is index 3 and is reached without signing in.
		tabs.mTabHost.setCurrentTab(3);
		waitForRows("Harbour", "Town square");
		final ImageView icon = (ImageView) row("Harbour").findViewById(R.id.icon);
		waitFor("the snapshot", new Callable<Boolean>() {
			public Boolean call() {
				return icon.getDrawable() instanceof BitmapDrawable;
			}
		});
		// Public cameras show no active marker.
		assertEquals(View.GONE, row("Harbour").findViewById(R.id.active).getVisibility());
		list().getOnItemLongClickListener().onItemLongClick(list(), row("Harbour"), 0, 0);
		// A long press on a demo row opens no options alert.
		assertNull(latestAlert());
	}
}
