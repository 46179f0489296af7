/*
 * Shows the device setup form, pre-filled from TVPrefs and a DeviceInfoProvider, and hands the
 * entered values to the host activity. onAttach requires the host to implement
 * ConfigurationListener and builds the provider, then onViewCreated binds the views and fills them
 * step by step. A private-server checkbox swaps the server URL inputs in and the license inputs
 * out. On Save the fields are validated, the license text goes through LicenseFormatter and a
 * ConfigurationInput is passed to onConfigSaved; Cancel only calls onConfigCancelled.
 */
package com.ralleren.registration.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralleren.registration.RegistrationViewModel;
import com.ralleren.registration.util.DeviceInfoProvider;
import com.ralleren.registration.util.LicenseFormatter;
import com.ralleren.tvslide4droid.MyDate;
import com.ralleren.tvslide4droid.R;
import com.ralleren.tvslide4droid.TVPrefs;
import com.ralleren.tvslide4droid.TVUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ConfigurationFragment extends Fragment {
    
    /**
     * Callbacks the host activity must provide; onAttach casts the attaching context to this type.
     */
    public interface ConfigurationListener {
        void onConfigSaved(RegistrationViewModel.ConfigurationInput input);
        void onConfigCancelled();
    }
    
    private EditText editTextLicenseNumber;
    private EditText editTextDeviceName;
    private EditText editTextScheduleLevel;
    private RadioButton radioAndroidId;
    private RadioButton radioSerialNumber;
    private Button buttonSave;
    private Button buttonCancel;
    private CheckBox checkboxUsePrivateServer;
    private TextView textViewServerUrlLabel;
    private EditText editTextServerUrl;
    private TextView txtAppVersion, txtAndroidId, txtSerialNumber, txtModelInfo, txtIpInfo, txtMacInfo, txtLicenseLabel;
    private ConfigurationListener listener;
    private DeviceInfoProvider deviceInfoProvider;
    
    /**
     * Fails fast with a RuntimeException if the host does not implement ConfigurationListener, so
     * listener is set from here on; the DeviceInfoProvider is built here so it exists before
     * onViewCreated reads it.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ConfigurationListener) {
            listener = (ConfigurationListener) context;
            deviceInfoProvider = new DeviceInfoProvider(context);
        } else {
            throw new RuntimeException(context + " must implement ConfigurationListener");
        }
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_config, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // bindViews must run first, because every setup step below dereferences the view fields it
        // assigns.
        bindViews(view);
        setupDeviceIdentification();
        setupInputFields();
        setupInformationTexts();
        setupPrivateServerOption();
        setupButtons();
    }
    
    private void bindViews(View view) {
        editTextLicenseNumber = view.findViewById(R.id.edt_license_number);
        editTextDeviceName = view.findViewById(R.id.edt_device_name);
        editTextScheduleLevel = view.findViewById(R.id.edt_schedule_level);
        radioAndroidId = view.findViewById(R.id.radio_android_id);
        radioSerialNumber = view.findViewById(R.id.radio_serial_number);
        buttonSave = view.findViewById(R.id.btn_save);
        buttonCancel = view.findViewById(R.id.btn_cancel);
        checkboxUsePrivateServer = view.findViewById(R.id.chk_use_private_server);
        textViewServerUrlLabel = view.findViewById(R.id.txt_server_url_label);
        editTextServerUrl = view.findViewById(R.id.edt_server_url);
        txtAppVersion = view.findViewById(R.id.txt_app_version);
        txtAndroidId = view.findViewById(R.id.txt_android_id);
        txtSerialNumber = view.findViewById(R.id.txt_serial_number);
        txtModelInfo = view.findViewById(R.id.txt_model_info);
        txtIpInfo = view.findViewById(R.id.txt_ip_info);
        txtMacInfo = view.findViewById(R.id.txt_mac_info);
        txtLicenseLabel = view.findViewById(R.id.txt_license_label);
    }
    
    /**
     * Reads the stored private-server flag and URL from the System section; only the exact string
     * "1" turns the option on, so "0", "true" or any other value leaves it off.
     */
    private void setupPrivateServerOption() {
        String usePrivateServerValue = TVPrefs.getIniNode("System", "UsePrivateServer", "0");
        boolean usePrivateServer = usePrivateServerValue.equals("1");
        String privateServerUrl = TVPrefs.getIniNode("System", "PrivateServerUrl", "");
        
        // Visibility is applied directly because the checkbox listener is attached only after
        // setChecked, so the initial check never reaches that listener.
        updateServerUrlVisibility(usePrivateServer);
        checkboxUsePrivateServer.setChecked(usePrivateServer);
        editTextServerUrl.setText(privateServerUrl);
        
        checkboxUsePrivateServer.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateServerUrlVisibility(isChecked);
        });
    }
    
    /**
     * Keeps the two input groups mutually exclusive: with a private server the URL label and field
     * show and the license label and field are hidden, and the reverse when it is off.
     */
    private void updateServerUrlVisibility(boolean usePrivateServer) {
        int serverUrlVisibility = usePrivateServer ? View.VISIBLE : View.GONE;
        int licenseVisibility = usePrivateServer ? View.GONE : View.VISIBLE;
        
        textViewServerUrlLabel.setVisibility(serverUrlVisibility);
        editTextServerUrl.setVisibility(serverUrlVisibility);
        txtLicenseLabel.setVisibility(licenseVisibility);
        editTextLicenseNumber.setVisibility(licenseVisibility);
    }
    
    /**
     * Labels each radio button with the identifier it stands for and checks exactly one, chosen by
     * shouldUseSerialNumber; handleSaveClick later reads only radioSerialNumber.isChecked().
     */
    private void setupDeviceIdentification() {
        String androidId = deviceInfoProvider.getAndroidId();
        String serialNumber = deviceInfoProvider.getSerialNumber();
        boolean useSerialNumber = deviceInfoProvider.shouldUseSerialNumber();
        
        radioAndroidId.setText(getString(R.string.config_use_android_id, androidId));
        radioSerialNumber.setText(getString(R.string.config_use_serial_number, serialNumber));
        radioSerialNumber.setChecked(useSerialNumber);
        radioAndroidId.setChecked(!useSerialNumber);
    }
    
    /**
     * Pre-fills license, device name and schedule level from TVPrefs, substituting defaults when
     * the stored name or level is empty.
     */
    private void setupInputFields() {
        String savedLicenseNumber = TVPrefs.licenceNumber;
        String savedDeviceName = TVPrefs.inDeviceName;
        String savedScheduleLevel = TVPrefs.scheduleLevel;
        
        // Temporary timestamp-based name used when no device name is stored
        String defaultDeviceName = "TMP" + new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH).format(new MyDate());
        // The pattern gives twelve digits, two each for year, month, day, hour, minute and second,
        // so the default is TMP followed by 12 digits; the fixed locale keeps the output
        // independent of device settings.
        String deviceName = TextUtils.isEmpty(savedDeviceName) ? defaultDeviceName : savedDeviceName;
        
        // "Demo" level when the demo flag file is reachable
        String defaultScheduleLevel = TVUtils.isValidRemotePath("https://slides.example/TVTSlide/demo/flag.txt", 5000) ? "Demo" : "WebAccess";
        
        // The stored license is set before the LicenseFormatter watcher is attached, so the
        // watcher only reacts to later edits, not to this pre-fill.
        editTextLicenseNumber.setText(savedLicenseNumber);
        editTextLicenseNumber.addTextChangedListener(new LicenseFormatter());
        editTextDeviceName.setText(deviceName);
        // An empty saved level falls back to the value chosen by the remote flag check above.
        editTextScheduleLevel.setText(TextUtils.isEmpty(savedScheduleLevel) ? defaultScheduleLevel : savedScheduleLevel);
    }
    
    /**
     * Read-only device details; the Android ID and serial number are fetched again here as well as
     * in setupDeviceIdentification.
     */
    private void setupInformationTexts() {
        txtAppVersion.setText(getString(R.string.config_app_version, deviceInfoProvider.getAppVersion()));
        txtAndroidId.setText(getString(R.string.config_android_id, deviceInfoProvider.getAndroidId()));
        txtSerialNumber.setText(getString(R.string.config_serial_number, deviceInfoProvider.getSerialNumber()));
        txtModelInfo.setText(getString(R.string.config_model, deviceInfoProvider.getModelName()));
        txtIpInfo.setText(getString(R.string.config_ip, deviceInfoProvider.getIpAddress()));
        txtMacInfo.setText(getString(R.string.config_mac, deviceInfoProvider.getMacAddress()));
    }
    
    private void setupButtons() {
        buttonSave.setOnClickListener(v -> handleSaveClick());
        buttonCancel.setOnClickListener(v -> handleCancelClick());
    }
    
    /**
     * Collects every field before validating: the license is formatted and the URL and schedule
     * level are trimmed, but the device name is sent exactly as typed. When validation fails
     * nothing is sent and the error markers set by areRequiredFieldsValid stay on screen.
     */
    private void handleSaveClick() {
        String licenseNumber = LicenseFormatter.formatLicenseNumber(editTextLicenseNumber.getText().toString());
        String deviceName = editTextDeviceName.getText().toString();
        boolean usePrivateServer = checkboxUsePrivateServer.isChecked();
        String serverUrl = editTextServerUrl.getText().toString().trim();
        String scheduleLevel = editTextScheduleLevel.getText().toString().trim();
        
        if (areRequiredFieldsValid()) {
            // The level field is pre-filled when the form opens, so this default applies only if
            // the user cleared it or typed only spaces, e.g. "  " trims to "" and becomes
            // "install".
            if (TextUtils.isEmpty(scheduleLevel)) {
                scheduleLevel = "install";
            }
            
            if (listener != null) {
                RegistrationViewModel.ConfigurationInput input = new RegistrationViewModel.ConfigurationInput(
                    licenseNumber,
                    deviceName,
                    scheduleLevel,
                    radioSerialNumber.isChecked(),
                    usePrivateServer,
                    serverUrl
                );
                listener.onConfigSaved(input);
            }
        }
    }
    
    /**
     * Marks each failing field with an error and returns whether all passed. The license and
     * device name checks both run so both errors can show at once; the server URL check returns
     * false at once but comes last, so it skips no other check. The license check reads the raw
     * text, not the formatted value, and runs whether or not the license field is visible.
     */
    private boolean areRequiredFieldsValid() {
        boolean usePrivateServer = checkboxUsePrivateServer.isChecked();
        String serverUrl = editTextServerUrl.getText().toString().trim();
        boolean isValid = true;
        
        if (TextUtils.isEmpty(editTextLicenseNumber.getText())) {
            editTextLicenseNumber.setError(getString(R.string.registration_error_license_required));
            isValid = false;
        }
        
        if (TextUtils.isEmpty(editTextDeviceName.getText())) {
            editTextDeviceName.setError(getString(R.string.registration_error_device_name_required));
            isValid = false;
        }
        
        // A URL of only spaces counts as empty here because serverUrl was trimmed.
        if (usePrivateServer && TextUtils.isEmpty(serverUrl)) {
            editTextServerUrl.setError(getString(R.string.config_error_server_url_required));
            return false;
        }
        
        return isValid;
    }
    
    private void handleCancelClick() {
        if (listener != null) {
            listener.onConfigCancelled();
        }
    }
}
