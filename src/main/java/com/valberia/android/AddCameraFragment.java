/*
 * Shows a form for adding a camera or editing an existing one, then stores the result on the
 * server and in the app's cached camera tree. newInstance packs a folder id, an optional camera
 * and an optional server item into the fragment arguments, and the lifecycle methods read them
 * back. onResume loads the supported brands into the brand spinner, and each brand selection fills
 * the model spinner. submit checks the fields and sends addCamera or updateCamera. When the reply
 * carries a Camera element, addItem merges it into the cached list, which is kept sorted by
 * feedSort. isEdit, camera and folderId are shared by all of these steps.
 */
package com.valberia.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.valberia.android.model.BrandItem;
import com.valberia.android.model.CameraItem;
import com.valberia.android.model.CamerasFeedItem;
import com.valberia.android.model.LSUItem;
import com.valberia.android.model.ResponseObject;
import com.valberia.android.utilities.CamerasService;
import com.valberia.android.utilities.ServerCall;
import com.welrozo.android.framework.ui.SimpleDialog;
import com.welrozo.android.framework.utilities.Log;
import com.welrozo.android.framework.utilities.Utils;
import com.welrozo.android.framework.utilities.XMLObject;
import com.welrozo.android.framework.utilities.web.RestResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * The view fields are bound in onCreateView, and the adapters are rebuilt on each server reply or
 * brand selection.
 */
public class AddCameraFragment extends WrapperFragment {
    /**
     * Tag of the element in the getSupportedModels reply whose content BrandItem.parse turns into
     * the brand list.
     */
    private static final String BRANDS_CONTAINER = "Models";
    private EditText nameInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText globalUrlInput;
    private EditText localUrlInput;
    private Spinner brandSpinner;
    private Spinner modelSpinner;
    private Button createButton;
    private ArrayAdapter<String> modelsAdapter;
    private ArrayAdapter<BrandItem> brandsAdapter;
    private FragmentActivity mContext;
    /**
     * "0" stands for the top-level list of getApp().getCameras(), and addItem takes its root
     * branch for it. Any other value is matched against folder ids in the cached tree.
     */
    private String folderId = "0";
    /**
     * Set only in onCreateView when a camera argument exists. It switches the button text, locks
     * the brand spinner, preselects brand and model, picks updateCamera over addCamera, and makes
     * addItem update in place instead of appending.
     */
    private boolean isEdit = false;
    private CameraItem camera;
    /**
     * Passed to the submit ServerCall. Its presence also decides which URL may be left blank: with
     * a server item the global URL is optional, without one the local URL is.
     */
    private LSUItem lsuItem;
    // Folders before cameras, then by name
    private Comparator<XMLObject> feedSort = new Comparator<XMLObject>() {
        @Override
        public int compare(XMLObject lhs, XMLObject rhs) {
            // Example: a Camera against a Folder returns 1, so folders come first. Two items with
            // the same tag, or with any other tags, compare by Name, with a missing Name read as
            // "". String.compareTo is case-sensitive, so "Zoo" sorts before "alpha".
            if (lhs.getTag().equals("Camera") && rhs.getTag().equals("Folder"))
                return 1;
            else if (rhs.getTag().equals("Camera") && lhs.getTag().equals("Folder"))
                return -1;
            else
                return lhs.getValue("Name", "").compareTo(rhs.getValue("Name", ""));
        }
    };

    /**
     * Takes its arguments from getArguments. onCreate and onCreateView read them back under the
     * same keys.
     */
    public static AddCameraFragment newInstance(String folderId, CameraItem camera, LSUItem lsuItem) {
        AddCameraFragment instance = new AddCameraFragment();
        instance.setArguments(getArguments(folderId, camera, lsuItem));
        return instance;
    }

    /**
     * Uses the keys "FolderId", "Camera" and "Server". Either parcelable may be null: a null
     * camera means add mode, and a null server item means the call to the account server.
     */
    public static Bundle getArguments(String folderId, CameraItem camera, LSUItem lsuItem) {
        Bundle args = new Bundle();
        args.putString("FolderId", folderId);
        args.putParcelable("Camera", camera);
        args.putParcelable("Server", lsuItem);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for dialogs, ServerCalls and the keyboard service used inside asynchronous
        // callbacks.
        mContext = getActivity();
        folderId = getArguments().getString("FolderId");
        // A missing folder id falls back to the root, so addItem always has a value to compare.
        if (folderId == null) folderId = "0";

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.add_camera, container, false);
        brandSpinner = (Spinner) root.findViewById(R.id.brandSpin);
        modelSpinner = (Spinner) root.findViewById(R.id.modelSpin);
        nameInput = (EditText) root.findViewById(R.id.nameInput);
        usernameInput = (EditText) root.findViewById(R.id.usernameInput);
        passwordInput = (EditText) root.findViewById(R.id.passwordInput);
        globalUrlInput = (EditText) root.findViewById(R.id.globalUrlInput);
        localUrlInput = (EditText) root.findViewById(R.id.localUrlInput);
        createButton = (Button) root.findViewById(R.id.submit);

        // The camera argument is read here, so edit mode is decided each time the view is built.
        camera = (CameraItem) getArguments().getParcelable("Camera");
        lsuItem = (LSUItem) getArguments().getParcelable("Server");

        if (camera != null) {
            nameInput.setText(camera.getName());
            usernameInput.setText(camera.getUsername());
            passwordInput.setText(camera.getPassword());
            globalUrlInput.setText(camera.getGlobalURL());
            localUrlInput.setText(camera.getLocalURL());
            // In edit mode the button reads as update and the brand cannot be changed. Only the
            // model spinner stays selectable.
            createButton.setText(R.string.update);
            brandSpinner.setEnabled(false);
            isEdit = true;
        }

        // The click runs submit, which checks the fields before any request is made.
        root.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the brand list is fetched again and both adapters are rebuilt
        // each time the screen comes back.
        new ServerCall(mContext, "api/camera/", "getSupportedModels", getApp().getUserSessionKeys(), getString(R.string.pd_loading)).
                setOnCompleteListener(new ServerCall.OnCompleteListener() {
                    @Override
                    public void onComplete(RestResponse response, ResponseObject parsedResponse) {
                        try {
                            // Any failure while reading the reply, such as a missing Models
                            // element, is told and closes the form, which needs a brand.
                            final ArrayList<BrandItem> brandsArr = BrandItem.parse(parsedResponse.getXmlObject().get(BRANDS_CONTAINER));

                            brandsAdapter = new ArrayAdapter<BrandItem>(mContext,
                                    android.R.layout.simple_spinner_item, brandsArr);
                            brandsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            brandSpinner.setAdapter(brandsAdapter);

                            // Selects the stored brand by its index in brandsArr. With no matching
                            // name, the spinner keeps its first entry.
                            if (isEdit) {
                                String brand = camera.getBrand();
                                int pos = 0;
                                for (BrandItem b : brandsArr) {
                                    if (b.getName().equals(brand)) {
                                        brandSpinner.setSelection(pos);
                                        break;
                                    }
                                    pos++;
                                }

                            }

                            // Rebuilds the model adapter from the brand at the selected position,
                            // so the model list always belongs to the brand shown.
                            brandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                public void onItemSelected(AdapterView<?> a, View v, int pos, long id) {
                                    BrandItem brand = brandsArr.get(pos);
                                    ArrayList<String> modelsArr = brand.getModels();
                                    // Puts the localized unknown entry at index 0. submit sends a
                                    // model only for positions above 0. Example: models [A, B]
                                    // become [Unknown, A, B]; picking A (position 1) sends "A",
                                    // and position 0 sends no model.
                                    modelsArr.add(0, getApp().getString(R.string.unknown));
                                    modelsAdapter = new ArrayAdapter<String>(mContext,
                                            android.R.layout.simple_spinner_item, modelsArr);
                                    modelsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    modelSpinner.setAdapter(modelsAdapter);

                                    // Selects the stored model by exact string match. With no
                                    // match, the spinner stays on the unknown entry.
                                    if (isEdit) {
                                        String model = camera.getModel();
                                        int p = 0;
                                        for (String m : modelsArr) {
                                            if (m.equals(model)) {
                                                modelSpinner.setSelection(p);
                                                break;
                                            }
                                            p++;
                                        }

                                    }

                                }

                                public void onNothingSelected(AdapterView<?> a) {
                                }

                            });

                        } catch (Exception e) {
                            // Any exception in the reply handling lands here, including a missing
                            // Models element or a parse failure.
                            Log.e("Failed to handle server response");
                            new SimpleDialog(getString(R.string.error), getString(R.string.brands_not_loaded)).show(mContext);
                            finishFragment();
                        }
                    }
                }).execute();
    }


    /**
     * Trims and checks the inputs in a fixed order. The first failing check shows an error dialog,
     * and nothing is sent.
     */
    private void submit() {
        String cameraName = Utils.prepare(nameInput);
        String username = Utils.prepare(usernameInput);
        String password = Utils.prepare(passwordInput);
        String gUrl = Utils.prepare(globalUrlInput);
        String lUrl = Utils.prepare(localUrlInput);
        // Example: "A" is rejected, and "AB" moves on to the character check.
        if (cameraName.length() < 2) {
            new SimpleDialog(getString(R.string.error), getString(R.string.please_enter_a_name_of_at_least_two_characters_for_the_camera)).show(mContext);
        } else if (!Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", cameraName)) {
            new SimpleDialog(getString(R.string.error), getString(R.string.camera_name_contains_illegal_characters)).show(mContext);
        } else if ((!username.equals("") && !Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", username)) ||
                (!password.equals("") && !Pattern.matches("[ a-zA-Z_0-9\\p{L}'\\-\\&]++", password))) {
            new SimpleDialog(getString(R.string.error), getString(R.string.the_username_or_password_contains_illegal_characters)).show(mContext);
        } else {
            // With a server item, an empty global URL or one equal to the bare http string counts
            // as "none" and becomes empty. Otherwise the global URL must match WEB_URL.
            if(lsuItem != null && (gUrl.equals("") || gUrl.equals(getString(R.string.http)))) gUrl = "";
            else if (!Patterns.WEB_URL.matcher(gUrl).matches()) {
                new SimpleDialog(getString(R.string.error), getString(R.string.the_given_url_is_incorrect)).show(mContext);
                return;
            }

            // A blank local URL, or one equal to the bare http string, is accepted only without a
            // server item and is then sent as absent. In every other case the local URL must match
            // WEB_URL.
            if(lsuItem == null && (lUrl.equals("") || lUrl.equals(getString(R.string.http)))) lUrl = "";
            else if (!Patterns.WEB_URL.matcher(lUrl).matches()) {
                new SimpleDialog(getString(R.string.error), getString(R.string.this_local_url_is_not_valid)).show(mContext);
                return;
            }

            // Starts from a new map holding the session keys, then adds the form values. The app's
            // own session map is left unchanged.
            HashMap<String, String> params = new HashMap<String, String>(getApp().getUserSessionKeys());
            params.put("name", cameraName);
            params.put("username", username);
            params.put("password", password);
            // A URL reduced to "" is left out of the request, not sent empty.
            if (!gUrl.equals("")) params.put("global_url", gUrl);
            if (!lUrl.equals("")) params.put("local_url", lUrl);
            // The brand spinner holds BrandItem objects, so the value sent is the item's toString
            // text.
            params.put("brand", brandSpinner.getSelectedItem().toString());
            params.put("folder_id", folderId);
            if (modelSpinner.getSelectedItemPosition() > 0)
                params.put("model", modelSpinner.getSelectedItem().toString());

            // Only an update carries camera_id. An add relies on the server to assign the id,
            // which comes back in the Camera element.
            if (isEdit)
                params.put("camera_id", camera.getID());
            // Unlike the brand lookup, this call is given lsuItem, so a server item passed in
            // travels with the add or update request.
            new ServerCall(mContext, "api/camera/", isEdit ? "updateCamera" : "addCamera", params, getString(R.string.pd_loading), lsuItem).
                    setOnCompleteListener(new ServerCall.OnCompleteListener() {
                        @Override
                        public void onComplete(RestResponse response, ResponseObject parsedResponse) {
                            // Only a reply containing a Camera element updates the cache and
                            // closes the form. Otherwise this listener does nothing, and the form
                            // stays open.
                            if (parsedResponse.getXmlObject().get("Camera") != null) {
                                CameraItem updatedCamera = new CameraItem(parsedResponse.getXmlObject().get("Camera"));
                                addItem(updatedCamera, null);
                                // addItem changes the cached list in place. That same list is then
                                // handed back through setCameras.
                                getApp().setCameras(getApp().getCameras());
                                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                // Hides the keyboard using this screen's window token before the
                                // fragment is closed.
                                imm.hideSoftInputFromWindow(AddCameraFragment.this.getView().getWindowToken(), 0);
                                CamerasService.setTimeRefreshCamListDefaultValue();
                                finishFragment();
                            }
                        }
                    }).execute();
        }
    }

    /**
     * With a null folder, the search starts from the app's top-level list. Otherwise it walks that
     * folder's children. When the target folder is found, it either updates the child camera whose
     * CameraId matches or appends the new camera, sorts that container with feedSort and returns.
     * Non-matching folders are searched recursively.
     */
    private void addItem(CameraItem updatedCamera, XMLObject folder) {
        if (folder != null) {
            // Scans one folder's children for the target folder and recurses through the folders
            // nested in it.
            for (XMLObject item : folder) {
                if (item.getTag().equals("Folder")) {
                    // A folder matches when its FolderId child value equals the folderId argument
                    // of this fragment.
                    if (item.getValue("FolderId", "").equals(folderId)) {
                        if (isEdit) {
                            for (XMLObject folderItem : item) {
                                if (folderItem.getTag().equals("Camera")) {
                                    // Updates the fields of the cached element one by one, so the
                                    // element keeps its place in the tree.
                                    if (folderItem.getValue("CameraId").equals(updatedCamera.getID())) {
                                        folderItem.get("Name").set(updatedCamera.getName());
                                        folderItem.get("Username").set(updatedCamera.getUsername());
                                        folderItem.get("Password").set(updatedCamera.getPassword());
                                        folderItem.get("GlobalURL").set(updatedCamera.getGlobalURL());
                                        folderItem.get("LocalURL").set(updatedCamera.getLocalURL());
                                        folderItem.get("Brand").set(updatedCamera.getBrand());
                                        folderItem.get("FolderId").set(updatedCamera.getFolderID());
                                        XMLObject model = folderItem.get("Model");
                                        // Model is written only when the cached element already
                                        // has one.
                                        if (model != null)
                                            model.set(updatedCamera.getModel());
                                        break;
                                    }
                                }
                            }
                        } else {
                            // A new camera is appended and then placed by the sort below.
                            item.add(updatedCamera);
                        }
                        // Re-sorts after either change, since a renamed or added camera can move
                        // within its folder.
                        Collections.sort(item, feedSort);
                        return;
                    }
                    addItem(updatedCamera, item);
                }
            }
        } else {
            ArrayList<CamerasFeedItem> items = getApp().getCameras();
            // For a non-root target, scans the top-level folders. A folder with another id is
            // passed to the XMLObject branch above, which searches its nested folders.
            if (!folderId.equals("0")) {
                for (CamerasFeedItem item : items) {
                    if (item.isFolderItem()) {
                        if (item.getID().equals(folderId)) {
                            if (isEdit) {
                                for (XMLObject folderItem : item) {
                                    if (folderItem.getTag().equals("Camera")) {
                                        if (folderItem.getValue("CameraId").equals(updatedCamera.getID())) {
                                            folderItem.get("Name").set(updatedCamera.getName());
                                            folderItem.get("Username").set(updatedCamera.getUsername());
                                            folderItem.get("Password").set(updatedCamera.getPassword());
                                            folderItem.get("GlobalURL").set(updatedCamera.getGlobalURL());
                                            folderItem.get("LocalURL").set(updatedCamera.getLocalURL());
                                            folderItem.get("Brand").set(updatedCamera.getBrand());
                                            folderItem.get("FolderId").set(updatedCamera.getFolderID());
                                            XMLObject model = folderItem.get("Model");
                                            if (model != null)
                                                model.set(updatedCamera.getModel());
                                            break;
                                        }
                                    }
                                }
                            } else {
                                item.add(updatedCamera);
                            }
                            Collections.sort(item, feedSort);
                            return;
                        } else {
                            // The feed item serves as an XMLObject folder here, so the recursive
                            // call walks its children.
                            addItem(updatedCamera, item);
                        }
                    }
                }
            } else {
                // For the root, edit mode updates the top-level camera with the same id, and add
                // mode appends to the list.
                if (isEdit) {
                    for (CamerasFeedItem item : items) {
                        if (item.isCameraItem()) {
                            if (item.getID().equals(updatedCamera.getID())) {

                                item.get("Name").set(updatedCamera.getName());
                                item.get("Username").set(updatedCamera.getUsername());
                                item.get("Password").set(updatedCamera.getPassword());
                                item.get("GlobalURL").set(updatedCamera.getGlobalURL());
                                item.get("LocalURL").set(updatedCamera.getLocalURL());
                                item.get("Brand").set(updatedCamera.getBrand());
                                item.get("FolderId").set(updatedCamera.getFolderID());
                                XMLObject model = item.get("Model");
                                if (model != null)
                                    model.set(updatedCamera.getModel());
                                break;
                            }
                        }
                    }
                }
                else {
                    items.add(updatedCamera);
                }
                // Sorts the whole top-level list, putting folders before cameras and each group in
                // name order.
                Collections.sort(items, feedSort);
            }
        }
    }
}
