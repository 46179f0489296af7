package com.ralleren.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralleren.registration.util.DeviceInfoProvider;
import com.ralleren.registration.util.LicenseFormatter;
import com.ralleren.tvslide4droid.MyDate;
import com.ralleren.tvslide4droid.R;
import com.ralleren.tvslide4droid.TVUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Builder pour créer la boîte de dialogue de configuration de l'application.
 * Gère l'interface utilisateur et les interactions pour la configuration.
 */
public class ConfigDialogBuilder {
    private final Context context;
    private final DeviceInfoProvider deviceInfoProvider;
    /**
     * Null until build(). Each call to build() replaces it and all the view fields below.
     */
    private AlertDialog dialog;
    private ConfigDialogCallback callback;
    
    // Champs de saisie
    private EditText editTextLicenseNumber;
    private EditText editTextDeviceName;
    private EditText editTextScheduleLevel;
    private RadioButton radioAndroidId;
    private RadioButton radioSerialNumber;
    
    /**
     * Interface de callback pour les événements de la boîte de dialogue
     */
    public interface ConfigDialogCallback {
        void onValidateLicense(String licenseNumber, String deviceName);
        void onSaveConfig(String licenseNumber, String deviceName, String level, boolean useSerialNumber);
        void onCancel();
    }
    
    /**
     * Constructeur de la classe
     * @param context Contexte de l'application
     */
    public ConfigDialogBuilder(Context context) {
        this.context = context;
        this.deviceInfoProvider = new DeviceInfoProvider(context);
    }
    
    /**
     * Définit le callback pour les événements de la boîte de dialogue
     * @param callback Interface de callback
     * @return this pour chaînage de méthodes
     */
    public ConfigDialogBuilder setCallback(ConfigDialogCallback callback) {
        this.callback = callback;
        return this;
    }
    
    /**
     * Construit et retourne la boîte de dialogue de configuration
     * @param licenseNumber Numéro de licence actuel
     * @param deviceName Nom actuel du périphérique
     * @param level Niveau de planification actuel
     * @param cancelable Si true, la boîte de dialogue peut être annulée en cliquant à l'extérieur
     * @return La boîte de dialogue créée
     */
    public AlertDialog build(String licenseNumber, String deviceName, String level, boolean cancelable) {
        AlertDialog.Builder builder = createDialogBuilder();
        
        // Configurer la vue de la boîte de dialogue
        View dialogView = setupDialogView(licenseNumber, deviceName, level);
        builder.setView(dialogView);
        
        setupDialogButtons(builder);
        
        // Créer et retourner la boîte de dialogue
        dialog = builder.create();
        // This only covers touches outside the dialog. The back key keeps the builder's default.
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }
    
    /**
     * Affiche la boîte de dialogue si elle existe
     */
    public void show() {
        // Does nothing until build() has run. After that it shows the dialog from the latest
        // build() call.
        if (dialog != null) {
            dialog.show();
        }
    }
    
    /**
     * Crée et configure le builder de boîte de dialogue
     */
    private AlertDialog.Builder createDialogBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.config_title);
        return builder;
    }
    
    /**
     * Configure la vue principale de la boîte de dialogue
     */
    private View setupDialogView(String licenseNumber, String deviceName, String level) {
        // The view references must be found before the identification and input steps, since both
        // write to those fields.
        View dialogView = View.inflate(context, R.layout.dialog_config, null);
        
        // Récupérer les références aux vues
        findViewReferences(dialogView);
        
        // Configurer les informations sur l'appareil
        setupDeviceIdentification();
        
        // Configurer les champs de saisie
        setupInputFields(licenseNumber, deviceName, level);
        
        // Afficher les informations de l'application et de l'appareil
        setupInformationTexts(dialogView);
        
        return dialogView;
    }
    
    /**
     * Récupère les références aux vues de la boîte de dialogue
     */
    private void findViewReferences(View dialogView) {
        editTextLicenseNumber = dialogView.findViewById(R.id.edt_license_number);
        editTextDeviceName = dialogView.findViewById(R.id.edt_device_name);
        editTextScheduleLevel = dialogView.findViewById(R.id.edt_schedule_level);
        radioAndroidId = dialogView.findViewById(R.id.radio_android_id);
        radioSerialNumber = dialogView.findViewById(R.id.radio_serial_number);
    }
    
    /**
     * Configure l'identification du périphérique
     */
    private void setupDeviceIdentification() {
        String androidId = deviceInfoProvider.getAndroidId();
        String serialNumber = deviceInfoProvider.getSerialNumber();
        
        boolean useSerialNumber = deviceInfoProvider.shouldUseSerialNumber();
        
        // Configurer les boutons radio
        radioAndroidId.setText(context.getString(R.string.config_use_android_id, androidId));
        radioSerialNumber.setText(context.getString(R.string.config_use_serial_number, serialNumber));
        
        // Sélectionner le bouton approprié
        radioSerialNumber.setChecked(useSerialNumber);
        radioAndroidId.setChecked(!useSerialNumber);
    }

    /**
     * Configure les champs de saisie avec les valeurs actuelles
     */
    private void setupInputFields(String licenseNumber, String deviceName, String level) {
        // Générer un nom d'appareil par défaut si nécessaire
        String shortDateTime = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH).format(new MyDate());
        // Built from the current time as "TMP" plus 12 digits (yyMMddHHmmss), 15 characters in
        // all. Locale.ENGLISH keeps the digits the same whatever the device locale. deviceName and
        // level must be non-null, because isEmpty() is called on both.
        String defaultDeviceName = "TMP" + shortDateTime;
        
        // Définir les valeurs
        deviceName = deviceName.isEmpty() ? defaultDeviceName : deviceName;
        
        // Déterminer la règle par défaut pour schedule level
        String defaultScheduleLevel = "WebAccess";
        String testUrl = "https://licence-host.example/slides/demo/flag.txt";
        // Probes a remote flag file with a 5000 timeout while the dialog is still being built. If
        // it answers, the suggested level becomes "Demo", otherwise it stays "WebAccess". The
        // suggestion is only shown when the stored level is empty.
        boolean apiAccessible = TVUtils.isValidRemotePath(testUrl, 5000);
        if (apiAccessible) {
            defaultScheduleLevel = "Demo";
        }        
        
        // Définir les valeurs dans les champs
        editTextLicenseNumber.setText(licenseNumber);
        // Each build() adds a fresh formatter to a freshly inflated field, so listeners do not
        // pile up across builds.
        editTextLicenseNumber.addTextChangedListener(new LicenseFormatter());
        editTextDeviceName.setText(deviceName);
        editTextScheduleLevel.setText(level.isEmpty() ? defaultScheduleLevel : level);
    }
    
    /**
     * Configure les textes informatifs dans la boîte de dialogue
     */
    private void setupInformationTexts(View dialogView) {
        TextView appVersionView = dialogView.findViewById(R.id.txt_app_version);
        TextView androidIdView = dialogView.findViewById(R.id.txt_android_id);
        TextView modelView = dialogView.findViewById(R.id.txt_model_info);
        TextView ipView = dialogView.findViewById(R.id.txt_ip_info);
        TextView macView = dialogView.findViewById(R.id.txt_mac_info);
        
        // Récupérer les informations pour l'affichage
        String appVersion = deviceInfoProvider.getAppVersion();
        String androidId = deviceInfoProvider.getAndroidId();
        String model = deviceInfoProvider.getModelName();
        String ipAddress = deviceInfoProvider.getIpAddress();
        String macAddress = deviceInfoProvider.getMacAddress();
        // Configurer les textes
        appVersionView.setText(context.getString(R.string.config_app_version, appVersion));
        androidIdView.setText(context.getString(R.string.config_android_id, androidId));
        modelView.setText(context.getString(R.string.config_model, model));
        ipView.setText(context.getString(R.string.config_ip, ipAddress));
        macView.setText(context.getString(R.string.config_mac, macAddress));
        
    }
    
    /**
     * Configure les boutons de la boîte de dialogue
     */
    private void setupDialogButtons(AlertDialog.Builder builder) {
        // Bouton OK
        builder.setPositiveButton(R.string.config_ok, (dialog, which) -> handleOkClick());
        
        // Bouton Cancel
        builder.setNegativeButton(R.string.config_cancel, (dialog, which) -> {
            // Cancel reports only when a callback is set. Outside touches that close the dialog do
            // not reach this listener.
            if (callback != null) {
                callback.onCancel();
            }
        });
    }
    
    /**
     * Gère le clic sur le bouton OK
     */
    private void handleOkClick() {
        // With no callback, OK just closes the dialog and the entered values are dropped.
        if (callback == null) return;

        // Récupérer les valeurs des champs
        String licenseNumber = editTextLicenseNumber.getText().toString();
        // The license is formatted before the emptiness test, so the test applies to the formatted
        // value.
        licenseNumber = LicenseFormatter.formatLicenseNumber(licenseNumber);
        String deviceName = editTextDeviceName.getText().toString();
        
        // Vérifier si c'est une demande de validation de licence ou une sauvegarde de configuration
        boolean isLicenseValidation = !licenseNumber.isEmpty() && !deviceName.isEmpty();
        
        // Both the formatted license and the device name must be non-empty to validate the
        // license. If either is empty the config is saved instead, so onSaveConfig can receive an
        // empty license or device name.
        if (isLicenseValidation) {
            // Validation de licence
            callback.onValidateLicense(licenseNumber, deviceName);
        } else {
            // Sauvegarde de configuration
            String level = editTextScheduleLevel.getText().toString().trim();
            if (level.isEmpty()) {
                // An empty level saves as "install", not the "WebAccess" or "Demo" suggestion
                // shown when the dialog opened.
                level = "install";
            }
            
            callback.onSaveConfig(licenseNumber, deviceName, level, radioSerialNumber.isChecked());
        }
    }
}
