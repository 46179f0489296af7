package com.ralleren.registration;

import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.ralleren.launcher.MonitoringBaseActivitySimple;
import com.ralleren.registration.fragments.ConfigurationFragment;
import com.ralleren.registration.fragments.RegistrationFragment;
import com.ralleren.tvslide4droid.R;
import com.ralleren.tvslide4droid.reboot.QuitManager;
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys;
import com.ralleren.tvtdeviceapi.domain.mem.Preferences;

/**
 * Activité de gestion du processus de registration
 */
public class RegistrationActivity extends MonitoringBaseActivitySimple
        implements ConfigurationFragment.ConfigurationListener,
        RegistrationFragment.RegistrationListener {

    private RegistrationViewModel viewModel;
    private TextView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        titleTextView = findViewById(R.id.title);
        viewModel = new ViewModelProvider(this).get(RegistrationViewModel.class);

        setupToolbar();
        handleBackPressed();
        observeViewModelState();

        // Première navigation vers le fragment de configuration
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the current fragment itself, so
            // navigating here again would send the user back to configuration.
            navigateToConfigFragment(false);
        }
    }

    /**
     * Configure la toolbar de l'activité
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Gère le bouton back de l'appareil
     */
    private void handleBackPressed() {
        // This callback stays enabled for the whole activity lifetime. Transactions are never
        // added to the back stack, so this callback alone decides what back does.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Fragment currentFragment = getSupportFragmentManager()
                        .findFragmentById(R.id.registration_container);

                if (currentFragment instanceof RegistrationFragment) {
                    // Du fragment d'enregistrement vers la configuration
                    navigateToConfigFragment(true);
                } else {
                    // Du fragment de configuration vers l'extérieur de l'application
                    finish();
                }
            }
        });
    }

    /**
     * Observe l'état du viewModel pour gérer la navigation
     */
    private void observeViewModelState() {
        viewModel.getNavigationEvent().observe(this, event -> {
            // Null is the cleared value that onNavigationHandled() sets, and it is delivered to
            // this same observer, so it is ignored.
            if (event == null) return;

            // LiveData replays its last value to a new observer after recreation. The event must
            // therefore be cleared once it is handled, or the navigation would run again.
            switch (event) {
                case TO_CONFIG:
                    navigateToConfigFragment(true);
                    break;
                case TO_REGISTRATION:
                    navigateToRegistrationFragment();
                    break;
                case FINISH:
                    finish();
                    break;
            }

            // Marquer l'événement comme traité
            viewModel.onNavigationHandled();
        });
    }

    /**
     * Navigue vers le fragment de configuration
     *
     * @param animate True pour utiliser les animations de transition
     */
    private void navigateToConfigFragment(boolean animate) {
        // replace() is used without addToBackStack(), so the previous fragment is destroyed and
        // back never pops it.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Mettre à jour le titre
        setActivityTitle(R.string.config_title);

        // Appliquer des animations si demandé
        if (animate) {
            transaction.setCustomAnimations(
                    R.anim.slide_in_left,  // Animation d'entrée
                    R.anim.slide_out_right // Animation de sortie
            );
        }

        transaction.replace(R.id.registration_container, new ConfigurationFragment())
                .commit();
    }

    /**
     * Navigue vers le fragment d'enregistrement
     */
    private void navigateToRegistrationFragment() {
        setActivityTitle(R.string.registration_code_title);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right, // Animation d'entrée
                        R.anim.slide_out_left // Animation de sortie
                )
                .replace(R.id.registration_container, new RegistrationFragment())
                .commit();
    }

    /**
     * Met à jour le titre de l'activité
     */
    private void setActivityTitle(int resId) {
        // Setting the title is skipped when the layout has no title view.
        if (titleTextView != null) {
            titleTextView.setText(getString(resId));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Not on a configuration change (e.g. rotation): the activity is then made again.
        if (!isChangingConfigurations())
            QuitManager.quitApplication(true, false, false, false, true);
    }

    // Implémentation des interfaces de callback

    @Override
    public void onConfigSaved(RegistrationViewModel.ConfigurationInput input) {
        // Order matters here: startRegistrationProcess() reads the licence, server choice and
        // machine code that saveConfiguration() sets.
        viewModel.saveConfiguration(input);
        viewModel.startRegistrationProcess();
    }

    @Override
    public void onConfigCancelled() {
        finish();
    }

    @Override
    public void onRegistrationComplete(boolean success) {
        if (success) {
            // The flag is written only on success, but the activity closes in both cases.
            Preferences.set(PreferenceKeys.IS_NEW_API_CONFIGURED, true);
        }
        finish();
    }

    @Override
    public void onBackToConfig() {
        // This goes through the view model so that pending network requests are cancelled before
        // navigating.
        viewModel.navigateToConfig();
    }
}
