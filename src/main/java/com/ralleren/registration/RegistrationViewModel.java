package com.ralleren.registration;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralleren.registration.util.DeviceInfoProvider;
import com.ralleren.tvslide4droid.TVPrefs;
import com.ralleren.tvtdeviceapi.core.flow.Disposable;
import com.ralleren.tvtdeviceapi.core.logging.core.Logger;
import com.ralleren.tvtdeviceapi.core.logging.factory.LoggerFactory;
import com.ralleren.tvtdeviceapi.core.threading.ThreadType;
import com.ralleren.tvtdeviceapi.core.type.Moment;
import com.ralleren.tvtdeviceapi.core.type.Timespan;
import com.ralleren.tvtdeviceapi.data.network.dto.CheckValidationResponseDto;
import com.ralleren.tvtdeviceapi.data.network.dto.EndpointSpecialResponseDto;
import com.ralleren.tvtdeviceapi.data.network.dto.RequestCodeResponseDto;
import com.ralleren.tvtdeviceapi.data.network.service.DeviceRegistrationService;
import com.ralleren.tvtdeviceapi.data.network.service.LicenceService;
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys;
import com.ralleren.tvtdeviceapi.domain.mem.Preferences;
import com.ralleren.tvtdeviceapi.domain.util.UrlFormatterKt;

import java.net.SocketTimeoutException;

/**
 * ViewModel pour la gestion du processus de registration.
 * Centralise toute la logique métier et l'état de l'interface utilisateur.
 */
public class RegistrationViewModel extends AndroidViewModel {

    /**
     * Énumération des différents états du processus de registration.
     */
    public enum RegistrationState {
        /** État initial avant le démarrage du processus. */
        IDLE,
        /** Validation de la licence en cours. */
        LICENSE_VALIDATION,
        /** Génération du code d'enregistrement en cours. */
        CODE_GENERATION,
        /** En attente de validation du code d'enregistrement. */
        WAITING_VALIDATION,
        /** Processus de validation terminé avec succès. */
        COMPLETED,
        /** Erreur durant le processus de validation. */
        ERROR
    }

    /**
     * Énumération des événements de navigation possibles entre les fragments.
     */
    public enum NavigationEvent {
        /** Navigation vers l'écran de configuration des paramètres. */
        TO_CONFIG,
        /** Navigation vers l'écran de validation du code d'enregistrement. */
        TO_REGISTRATION,
        /** Fermeture de l'activité de validation. */
        FINISH
    }

    /** Identifiant du type d'appareil utilisé par les API (2 = Android). */
    private static final int DEVICE_TYPE_ANDROID = 2;

    // LiveData pour la communication avec les fragments
    /** État actuel du processus de registration, observé par les fragments. */
    private final MutableLiveData<RegistrationState> registrationState = new MutableLiveData<>(RegistrationState.IDLE);

    /** Message d'erreur éventuel en cas d'échec d'une étape du processus. */
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();

    /** Pourcentage de progression du processus de validation (0-100). */
    private final MutableLiveData<Integer> progressPercent = new MutableLiveData<>(0);

    /** Événement de navigation entre les fragments. */
    private final MutableLiveData<NavigationEvent> navigationEvent = new MutableLiveData<>();

    // Données d'enregistrement
    /** Code d'inscription généré par l'API et affiché à l'utilisateur. */
    private String registrationCode;

    /** Numéro de série ou ID unique de l'appareil. */
    private String machineCode;

    /** Nom d'appareil saisi par l'utilisateur. */
    private String deviceId;

    /** Numéro de licence utilisateur pour créer son compte. */
    private String licenseNumber;

    /** Indique si l'application doit utiliser un serveur Cloud ou privé. */
    private boolean usePrivateServer;

    /** URL du serveur personnalisé (si usePrivateServer = true). */
    private String serverUrl;

    /** Disposable pour gérer la fin du polling de DeviceRegistrationService.checkValidation(). */
    private Disposable checkCodeDisposable;

    /** Disposable pour gérer l'annulation de la requête LicenceService.getEndpointSpecial(). */
    private Disposable checkLicenceDisposable;

    /** Disposable pour gérer l'annulation de la requête DeviceRegistrationService.requestCode(). */
    private Disposable requestCodeDisposable;

    /** Logger pour tracer les opérations et les erreurs. */
    private final Logger logger = LoggerFactory.getLogger(RegistrationViewModel.class);

    /** Fournisseur d'informations d'appareil (ID, numéro de série, etc.). */
    private final DeviceInfoProvider deviceInfoProvider;

    /**
     * Constructeur du ViewModel.
     *
     * @param application L'application Android (nécessaire pour AndroidViewModel).
     */
    public RegistrationViewModel(Application application) {
        super(application);
        // The provider is built from the application context, so it does not hold the activity
        // across recreation.
        deviceInfoProvider = new DeviceInfoProvider(application);
    }

    /**
     * Logge la réponse complète d'un appel réseau au niveau INFO.
     *
     * @param response L'objet réponse à logger.
     */
    private void logResponse(Object response) {
        // The response must not be null, because toString() is called on it directly.
        logger.info(response.toString());
    }

    // Getters pour l'état - utilisés par les fragments

    /**
     * Retourne l'état actuel du processus de registration sous forme de LiveData.
     * <p>
     * Cet état permet aux fragments d'observer les changements et de réagir en conséquence
     * (afficher des indicateurs de chargement, du contenu spécifique à l'état, etc.).
     *
     * @return LiveData contenant l'état actuel du processus de registration.
     */
    public LiveData<RegistrationState> getRegistrationState() {
        return registrationState;
    }

    /**
     * Retourne le message d'erreur sous forme de LiveData.
     * <p>
     * Ce message est observé par les fragments pour afficher des informations d'erreur à l'utilisateur.
     *
     * @return LiveData contenant le message d'erreur actuel, ou null s'il n'y a pas d'erreur.
     */
    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    /**
     * Retourne le pourcentage de progression sous forme de LiveData.
     * <p>
     * Cette valeur est observée par les fragments pour mettre à jour les indicateurs de
     * progression visuels.
     *
     * @return LiveData contenant le pourcentage de progression (0-100).
     */
    public LiveData<Integer> getProgressPercent() {
        return progressPercent;
    }

    /**
     * Retourne l'événement de navigation sous forme de LiveData.
     * <p>
     * Cet événement est observé par l'activité pour gérer les transitions entre fragments.
     * La méthode onNavigationHandled() doit être appelée après traitement pour éviter
     * la navigation en boucle.
     *
     * @return LiveData contenant l'événement de navigation actuel.
     */
    public LiveData<NavigationEvent> getNavigationEvent() {
        return navigationEvent;
    }

    /**
     * Retourne le code d'inscription généré par le serveur.
     *
     * @return Le code d'inscription, ou null s'il n'a pas encore été généré.
     */
    public String getRegistrationCode() {
        return registrationCode;
    }

    // Navigation

    /**
     * Demande la navigation vers l'écran de configuration.
     * <p>
     * Cette méthode annule d'abord toutes les requêtes en cours.
     */
    public void navigateToConfig() {
        cancelAllRequests();
        // Requests are cancelled first so that no late callback can change state or progress after
        // the registration screen is left.
        navigationEvent.setValue(NavigationEvent.TO_CONFIG);
    }

    /**
     * Confirme que l'événement de navigation a été traité par l'activité.
     * <p>
     * Cette méthode doit être appelée après avoir traité un événement de navigation
     * pour que le même événement ne soit pas traité une seconde fois.
     */
    public void onNavigationHandled() {
        // LiveData keeps its last value and replays it to any new observer, for example after
        // activity recreation. Resetting to null keeps an event from firing twice.
        navigationEvent.setValue(null);
    }

    // Méthodes pour le traitement de la configuration

    /**
     * Sauvegarde les données de configuration dans les préférences système et initialise les identifiants de l'appareil.
     * <p>
     * Cette méthode coordonne le processus complet de sauvegarde de la configuration
     * en utilisant des méthodes spécialisées pour chaque étape.
     *
     * @param input Les données de configuration saisies par l'utilisateur.
     */
    public void saveConfiguration(ConfigurationInput input) {
        // Order matters here: the fields set by these three steps are read by
        // startRegistrationProcess(), which the activity calls right after this method.
        updateViewModelStateFromConfig(input);
        persistConfigToSystemPreferences(input);
        initializeDeviceIdentifiers(input.useSerialNumber, input.deviceName);
    }

    /**
     * Met à jour l'état du ViewModel avec les nouvelles valeurs de configuration.
     * <p>
     * Cette méthode est responsable de la mise à jour de l'état interne du ViewModel
     * avec les paramètres de configuration fournis par l'utilisateur.
     *
     * @param input Les données de configuration saisies par l'utilisateur.
     */
    private void updateViewModelStateFromConfig(ConfigurationInput input) {
        licenseNumber = input.licenseNumber;
        usePrivateServer = input.usePrivateServer;
        serverUrl = input.serverUrl;
    }

    /**
     * Persiste les données de configuration dans les préférences système et l'API Preferences.
     * <p>
     * Cette méthode sauvegarde tous les paramètres fournis par l'utilisateur dans
     * les différents systèmes de stockage de préférences utilisés par l'application.
     *
     * @param input Les données de configuration à sauvegarder.
     */
    private void persistConfigToSystemPreferences(ConfigurationInput input) {
        // Stockage dans TVPrefs (système de préférences legacy)
        TVPrefs.licenceNumber = input.licenseNumber;
        TVPrefs.inDeviceName = input.deviceName;
        TVPrefs.scheduleLevel = input.scheduleLevel;
        // This is built from tvServer as it stands at this point, before
        // updateApiSettingsWithServerUrl() reassigns it. For example, tvServer "R/" and
        // scheduleLevel "L1" give "R/L1/".
        TVPrefs.remoteRoot = TVPrefs.tvServer + input.scheduleLevel + "/";

        // Stockage dans les fichiers INI via TVPrefs
        TVPrefs.setIniNode("System", "UseSerialNumber", input.useSerialNumber ? "1" : "0", false);
        TVPrefs.setIniNode("System", "CustomerCode", input.scheduleLevel, true);
        TVPrefs.setIniNode("System", "DeviceName", input.deviceName, true);

        // Stockage via l'API Preferences moderne
        Preferences.set(PreferenceKeys.USE_PRIVATE_SERVER, input.usePrivateServer);
        // This is the raw input. updateApiSettingsWithServerUrl() overwrites this key with the
        // formatted URL once the server step runs.
        Preferences.set(PreferenceKeys.SERVER_URL, input.serverUrl);
        // This key holds the user-chosen name until a successful validation replaces it with the
        // device id returned by the server.
        Preferences.set(PreferenceKeys.DEVICE_ID, input.deviceName);
        // This is replaced by the server's schedule level name after a successful validation.
        Preferences.set(PreferenceKeys.SCHEDULE_LEVEL_NAME, input.scheduleLevel);
    }

    /**
     * Initialise les identifiants de l'appareil en fonction des options sélectionnées.
     *
     * @param useSerialNumber True si le numéro de série doit être utilisé comme identifiant machine, false pour utiliser l'ID Android.
     * @param deviceName      Le nom d'appareil choisi par l'utilisateur.
     */
    private void initializeDeviceIdentifiers(boolean useSerialNumber, String deviceName) {
        // The machine code is sent with the code request and with every validation poll, so
        // switching this option gives the device a different identity on the server side.
        machineCode = useSerialNumber
            ? deviceInfoProvider.getSerialNumber()
            : deviceInfoProvider.getAndroidId();
        this.deviceId = deviceName;
    }

    /**
     * Démarre le processus d'enregistrement en déterminant le type de serveur à utiliser.
     * <p>
     * Cette méthode coordonne le lancement du processus en :
     * 1. Passant à l'écran de registration
     * 2. Réinitialisant l'état et la progression
     * 3. Commençant la configuration selon le type de serveur (privé ou Cloud)
     */
    public void startRegistrationProcess() {
        // setValue() dispatches synchronously and must run on the main thread. The activity
        // therefore switches to the registration screen before any request starts.
        navigationEvent.setValue(NavigationEvent.TO_REGISTRATION);
        progressPercent.setValue(0);
        // This state is set for both server types. The private-server path moves to
        // CODE_GENERATION immediately, since it has no licence request.
        registrationState.setValue(RegistrationState.LICENSE_VALIDATION);

        if (usePrivateServer) {
            setupPrivateServer();
        } else {
            doValidateLicense();
        }
    }

    /**
     * Configure et utilise un serveur privé.
     * <p>
     * Met à jour les paramètres API avec l'URL du serveur privé et passe directement
     * à l'étape de génération du code d'inscription.
     */
    private void setupPrivateServer() {
        // Only synchronous failures land in this catch. Errors from the asynchronous code request
        // arrive in onRequestRegistrationCodeFail() instead.
        try {
            updateApiSettingsWithServerUrl(serverUrl, true);

            // Progress goes 0 at start, 25 once the server is known, 50 when a code is shown, and
            // 100 when validation answers.
            progressPercent.setValue(25);
            registrationState.setValue(RegistrationState.CODE_GENERATION);
            doRequestRegistrationCode();

        } catch (Exception e) {
            logger.error("Failed to setup private server", e);
            errorMessage.setValue("Failed to setup private server: " + e.getMessage());
            registrationState.setValue(RegistrationState.ERROR);
        }
    }

    /**
     * Valide la licence utilisateur via le service de licence.
     * <p>
     * Effectue un appel réseau pour valider la licence et obtenir l'URL du serveur Cloud
     * associé. En cas de succès, procède à la génération du code d'inscription.
     */
    private void doValidateLicense() {
        registrationState.setValue(RegistrationState.LICENSE_VALIDATION);

        // Network work runs on the IO thread and results come back on the main thread, as
        // LiveData.setValue() requires. Only a socket timeout is retried, and only once.
        checkLicenceDisposable = LicenceService
            .getEndpointSpecial(licenseNumber)
            .workOnThread(ThreadType.IO)
            .retryOnceError(SocketTimeoutException.class)
            .tap(this::logResponse)
            .listenOnThread(ThreadType.MAIN)
            .subscribe(this::onValidateLicenseResult, this::onValidateLicenseFail);
    }

    /**
     * Traite le résultat de la validation de licence.
     * <p>
     * Vérifie si la réponse contient des erreurs et traite les informations de serveur Cloud
     * associées à la licence si aucune erreur n'est détectée.
     *
     * @param result Résultat de validation de la licence contenant l'URL du serveur Cloud ou une erreur.
     */
    private void onValidateLicenseResult(EndpointSpecialResponseDto result) {
        // Any non-empty error text marks the response as failed. The cloud URL is read only when
        // there is no error.
        if (isLicenseResponseInvalid(result)) {
            processLicenseValidationError(result.getError());
            return;
        }

        processValidLicenseResponse(result.getCloud());
    }

    /**
     * Vérifie si la réponse d'API de licence indique une erreur.
     *
     * @param result Résultat de validation de la licence à vérifier.
     * @return True si le résultat contient une erreur, false s'il est valide.
     */
    private boolean isLicenseResponseInvalid(EndpointSpecialResponseDto result) {
        // getError() is dereferenced without a check, so a non-null response must always carry an
        // error string.
        return result != null && !result.getError().isEmpty();
    }

    /**
     * Traite une erreur de validation de licence.
     *
     * @param error Message d'erreur retourné par le service de licence.
     */
    private void processLicenseValidationError(String error) {
        // The server's text is shown as is, without the prefix that other failures get.
        errorMessage.setValue(error);
        registrationState.setValue(RegistrationState.ERROR);
    }

    /**
     * Traite une réponse de validation de licence valide.
     * <p>
     * Met à jour les paramètres avec l'URL du serveur Cloud, sauvegarde le numéro de licence,
     * et passe à l'étape suivante du processus.
     *
     * @param cloudUrl URL du serveur Cloud retourné par le service de licence.
     */
    private void processValidLicenseResponse(String cloudUrl) {
        // The licence is persisted only after the licence service has answered without an error.
        updateApiSettingsWithServerUrl(cloudUrl, false);
        Preferences.set(PreferenceKeys.LICENCE, licenseNumber);

        progressPercent.setValue(25);
        registrationState.setValue(RegistrationState.CODE_GENERATION);
        doRequestRegistrationCode();
    }

    /**
     * Gère l'échec de validation de la licence.
     *
     * @param error Exception survenue pendant la validation.
     */
    private void onValidateLicenseFail(Throwable error) {
        logger.error("License validation failed", error);
        errorMessage.setValue("License validation failed: " + error.getMessage());
        registrationState.setValue(RegistrationState.ERROR);
    }

    // Enregistrement de l'appareil via DeviceRegistrationService

    /**
     * Demande un nouveau code d'inscription au serveur.
     * <p>
     * Envoie les identifiants de l'appareil au serveur pour générer un code unique
     * qui sera utilisé pour valider l'enregistrement.
     */
    private void doRequestRegistrationCode() {
        // Unlike the licence request, this call has no retry. deviceId here is still the
        // user-chosen name.
        requestCodeDisposable = DeviceRegistrationService.requestCode(deviceId, machineCode, DEVICE_TYPE_ANDROID)
            .workOnThread(ThreadType.IO)
            .tap(this::logResponse)
            .listenOnThread(ThreadType.MAIN)
            .subscribe(this::onRequestRegistrationCodeResult, this::onRequestRegistrationCodeFail);
    }

    /**
     * Traite le résultat de la demande de code d'inscription.
     * <p>
     * Stocke le code reçu, met à jour la progression et lance la vérification
     * périodique du statut d'enregistrement.
     *
     * @param result Réponse contenant le code d'inscription généré.
     */
    private void onRequestRegistrationCodeResult(RequestCodeResponseDto result) {
        // The code is stored before the state changes, because observers of WAITING_VALIDATION
        // read it through getRegistrationCode().
        registrationCode = result.getRegistrationCode();
        progressPercent.setValue(50);
        registrationState.setValue(RegistrationState.WAITING_VALIDATION);
        doCheckDeviceRegistration();
    }

    /**
     * Gère l'échec de la demande de code d'inscription.
     *
     * @param error Exception survenue pendant la demande de code.
     */
    private void onRequestRegistrationCodeFail(Throwable error) {
        logger.error("Registration code request failed", error);
        errorMessage.setValue("Failed to generate registration code: " + error.getMessage());
        registrationState.setValue(RegistrationState.ERROR);
    }

    /**
     * Vérifie périodiquement le statut d'enregistrement du code auprès du serveur.
     * <p>
     * Initie un processus de polling toutes les 5 secondes qui vérifie si le code
     * d'inscription a été validé. La vérification s'arrête lorsque la validation
     * est confirmée ou après 15 minutes.
     */
    private void doCheckDeviceRegistration() {
        // This polls every 5 seconds while getValidated() is false, for at most 15 minutes, which
        // is up to about 15 × 60 / 5 = 180 requests. The result handler also covers a response
        // that is not validated.
        checkCodeDisposable = DeviceRegistrationService.checkValidation(machineCode, registrationCode)
            .workOnThread(ThreadType.IO)
            .retryUntil(CheckValidationResponseDto::getValidated, Timespan.seconds(5), Timespan.minutes(15))
            .listenOnThread(ThreadType.MAIN)
            .subscribe(this::onCheckDeviceRegistrationResult, this::onCheckDeviceRegistrationFail);
    }

    /**
     * Traite le résultat de la vérification de validation.
     * <p>
     * Si la validation est confirmée, sauvegarde les données d'authentification et
     * finalise le processus. Sinon, signale une erreur.
     *
     * @param result Réponse contenant le statut de validation et les données d'authentification.
     */
    private void onCheckDeviceRegistrationResult(CheckValidationResponseDto result) {
        // Progress is set to 100 for both outcomes, so 100 does not by itself mean success.
        progressPercent.setValue(100);

        if (result.getValidated()) {
            logger.info("Registration validation successful");
            // Observers of COMPLETED run inside setValue(), before the tokens below are saved, so
            // anything they read from preferences at that moment predates this save.
            registrationState.setValue(RegistrationState.COMPLETED);
            saveValidationDataToPreferences(result);
        } else {
            logger.warning("Registration validation failed: " + result.getMessage());
            errorMessage.setValue("Validation failed: " + result.getMessage());
            registrationState.setValue(RegistrationState.ERROR);
        }
    }

    /**
     * Gère l'échec de la vérification de validation.
     *
     * @param error Exception survenue pendant la vérification.
     */
    private void onCheckDeviceRegistrationFail(Throwable error) {
        logger.error("Validation check failed", error);
        errorMessage.setValue("Validation check failed: " + error.getMessage());
        registrationState.setValue(RegistrationState.ERROR);
    }

    // Méthodes utilitaires

    /**
     * Met à jour les paramètres API avec l'URL de serveur spécifiée.
     * <p>
     * Met à jour les différents paramètres liés à l'URL du serveur dans tous les systèmes
     * de stockage de préférences de l'application. Applique un formatage différent selon
     * qu'il s'agit d'un serveur privé ou Cloud.
     *
     * @param serviceURL       URL du serveur à utiliser.
     * @param isPrivateServer  True si c'est un serveur privé, false pour un serveur Cloud.
     */
    private void updateApiSettingsWithServerUrl(String serviceURL, boolean isPrivateServer) {
        // Cloud URLs go through the formatters, while a private server URL is used as is for both
        // values.
        String formattedServiceUrl = isPrivateServer
            ? serviceURL
            : UrlFormatterKt.formatCloudUrl(serviceURL);

        String formattedServerRoot = isPrivateServer
            ? serviceURL
            : UrlFormatterKt.formatCloudUrlWithoutApi(serviceURL);

        // Stockage dans les préférences standard
        Preferences.set(PreferenceKeys.SERVER_URL, formattedServiceUrl);

        // serviceURL and tvServer get the root without the API part; only SERVER_URL holds the API
        // form.
        TVPrefs.serviceURL = formattedServerRoot;
        TVPrefs.tvServer = formattedServerRoot;
        TVPrefs.setIniNode("System", "ServiceURL", formattedServerRoot, true);
        TVPrefs.setIniNode("System", "ServerRoot", formattedServerRoot, true);
    }

    /**
     * Sauvegarde les données d'authentification et de configuration après validation.
     * <p>
     * Stocke tous les tokens d'authentification, identifiants et informations de configuration
     * reçus après la validation réussie de l'enregistrement de l'appareil.
     *
     * @param responseDto Réponse contenant les données d'authentification et de configuration.
     */
    private void saveValidationDataToPreferences(CheckValidationResponseDto responseDto) {
        // Stockage dans l'API Preferences moderne
        Preferences.set(PreferenceKeys.ACCESS_TOKEN, responseDto.getAccessToken());
        Preferences.set(PreferenceKeys.REFRESH_TOKEN, responseDto.getRefreshToken());
        // The expiry is computed when the response is received: an expiresIn of 3600 gives now
        // plus one hour.
        Preferences.set(PreferenceKeys.ACCESS_TOKEN_EXPIRATION_DATE, Moment.now().plus(Timespan.seconds(responseDto.getExpiresIn())));
        // This overwrites the device name stored under this key during configuration with the id
        // assigned by the server.
        Preferences.set(PreferenceKeys.DEVICE_ID, responseDto.getDeviceId());
        Preferences.set(PreferenceKeys.COMPANY_ID, responseDto.getCompanyId());
        Preferences.set(PreferenceKeys.DEVICE_NAME, responseDto.getDeviceName());
        Preferences.set(PreferenceKeys.SCHEDULE_LEVEL_ID, responseDto.getScheduleLevelId());
        Preferences.set(PreferenceKeys.SCHEDULE_LEVEL_NAME, responseDto.getScheduleLevelName());

        // Stockage dans TVPrefs (systèmes de préférences legacy)
        TVPrefs.setIniNode("System", "CustomerCode", responseDto.getScheduleLevelName(), true);
        TVPrefs.setIniNode("System", "DeviceName", responseDto.getDeviceName(), true);
    }

    /**
     * Annule la requête de validation de licence.
     * <p>
     * Cette méthode peut être appelée pour interrompre une requête de validation de licence
     * en cours, par exemple lorsque l'utilisateur revient à la configuration.
     */
    public void cancelValidateLicense() {
        // The reference is cleared after dispose, so repeated calls do nothing.
        if (checkLicenceDisposable != null && !checkLicenceDisposable.isDisposed()) {
            logger.debug("Annulation de la requ\u00eate de validation de licence en cours");
            checkLicenceDisposable.dispose();
            checkLicenceDisposable = null;
        }
    }

    /**
     * Annule le processus de polling pour la vérification du code d'enregistrement.
     */
    public void cancelCheckDeviceRegistration() {
        if (checkCodeDisposable != null && !checkCodeDisposable.isDisposed()) {
            logger.debug("Annulation de la requ\u00eate de validation en cours");
            checkCodeDisposable.dispose();
            checkCodeDisposable = null;
        }
    }

    /**
     * Annule la requête de génération du code d'enregistrement.
     * <p>
     * Cette méthode peut être appelée pour interrompre une requête de génération de code
     * en cours, par exemple lorsque l'utilisateur revient à la configuration.
     */
    public void cancelRequestRegistrationCode() {
        if (requestCodeDisposable != null && !requestCodeDisposable.isDisposed()) {
            logger.debug("Annulation de la requ\u00eate de code d'enregistrement en cours");
            requestCodeDisposable.dispose();
            requestCodeDisposable = null;
        }
    }

    /**
     * Annule toutes les requêtes réseau en cours.
     * <p>
     * Cette méthode est appelée lors du retour à la configuration ou lorsque
     * le ViewModel est détruit.
     */
    public void cancelAllRequests() {
        // Each cancel does nothing when its request is absent or already disposed, so this can run
        // at any step of the process.
        cancelValidateLicense();
        cancelRequestRegistrationCode();
        cancelCheckDeviceRegistration();
    }

    /**
     * Nettoie les ressources lorsque le ViewModel est détruit.
     * <p>
     * Cette méthode assure l'annulation de toutes les requêtes en cours.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        // onCleared() is called only when the owning activity finishes for good, not on
        // configuration changes, so polling continues across a rotation.
        cancelAllRequests();
    }

    /**
     * Classe encapsulant les données de configuration saisies par l'utilisateur.
     * <p>
     * Cette classe sert de conteneur pour transférer les données entre le fragment
     * de configuration et le ViewModel.
     */
    public static class ConfigurationInput {
        /** Numéro de licence saisi par l'utilisateur. */
        public final String licenseNumber;

        /** Nom d'appareil choisi par l'utilisateur. */
        public final String deviceName;

        /** Niveau de planification choisi. */
        public final String scheduleLevel;

        /** Indique si le numéro de série (true) ou l'ID Android (false) doit être utilisé. */
        public final boolean useSerialNumber;

        /** Indique si le serveur privé (true) ou le serveur Cloud (false) doit être utilisé. */
        public final boolean usePrivateServer;

        /** URL du serveur privé (si usePrivateServer = true). */
        public final String serverUrl;

        /**
         * Constructeur pour les données de configuration.
         *
         * @param licenseNumber   Numéro de licence utilisateur.
         * @param deviceName      Nom d'appareil choisi.
         * @param scheduleLevel   Niveau de planification sélectionné.
         * @param useSerialNumber Utiliser le numéro de série comme identifiant.
         * @param usePrivateServer Utiliser un serveur privé.
         * @param serverUrl       URL du serveur privé (si utilisé).
         */
        public ConfigurationInput(String licenseNumber, String deviceName, String scheduleLevel,
                                  boolean useSerialNumber, boolean usePrivateServer, String serverUrl) {
            this.licenseNumber = licenseNumber;
            this.deviceName = deviceName;
            this.scheduleLevel = scheduleLevel;
            this.useSerialNumber = useSerialNumber;
            this.usePrivateServer = usePrivateServer;
            this.serverUrl = serverUrl;
        }
    }
}
