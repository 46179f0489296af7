/*
 * Shows the progress of a registration run held in the activity-scoped RegistrationViewModel and
 * reports the outcome to the host. onViewCreated fetches the shared view model, wires the two
 * buttons and then observes the state, progress and error LiveData, all tied to the view
 * lifecycle. Each state maps to one render method that sets the status text and shows or hides the
 * progress bar, code, instructions and the Back and Complete buttons. Back returns to
 * configuration; Complete reports whether the state was COMPLETED when pressed.
 */
package com.ralleren.registration.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.ralleren.registration.RegistrationViewModel;
import com.ralleren.tvslide4droid.R;

public class RegistrationFragment extends Fragment {
    
    /**
     * Host callbacks; onAttach requires the context to implement this and onDetach clears it,
     * which is why every call site checks for null.
     */
    public interface RegistrationListener {
        void onRegistrationComplete(boolean success);
        void onBackToConfig();
    }
    
    private TextView tvCode;
    private TextView tvStatus;
    private TextView tvInstructions;
    private ProgressBar progressBar;
    private Button btnBack;
    private Button btnComplete;
    
    private RegistrationViewModel viewModel;
    private RegistrationListener listener;
    
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof RegistrationListener) {
            listener = (RegistrationListener) context;
        } else {
            throw new RuntimeException(context + " must implement RegistrationListener");
        }
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration_code, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so this fragment shares the instance that the activity and other
        // fragments get from requireActivity().
        viewModel = new ViewModelProvider(requireActivity()).get(RegistrationViewModel.class);
        
        bindViews(view);
        setupButtons();
        // Observers are added last because their render methods touch the views that bindViews
        // assigns.
        setupViewModelObservers();
    }
    
    private void bindViews(View view) {
        tvCode = view.findViewById(R.id.tv_code);
        tvStatus = view.findViewById(R.id.tv_status_in_scroll);
        tvInstructions = view.findViewById(R.id.tv_instructions_in_scroll);
        progressBar = view.findViewById(R.id.progress_bar_in_scroll);
        btnBack = view.findViewById(R.id.btn_back);
        btnComplete = view.findViewById(R.id.btn_complete);
    }
    
    private void setupButtons() {
        // Both buttons start hidden; only the state renderers reveal them.
        btnBack.setVisibility(View.GONE);
        btnComplete.setVisibility(View.GONE);
        
        btnBack.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackToConfig();
            }
        });
        
        btnComplete.setOnClickListener(v -> {
            // Reads the state at click time, so a click while the state is anything other than
            // COMPLETED reports false.
            boolean success = viewModel.getRegistrationState().getValue() == RegistrationViewModel.RegistrationState.COMPLETED;
            if (listener != null) {
                listener.onRegistrationComplete(success);
            }
        });
    }
    
    private void setupViewModelObservers() {
        // getViewLifecycleOwner ties each observer to the current view, so observers stop with the
        // view and are added again for a recreated one.
        viewModel.getRegistrationState().observe(getViewLifecycleOwner(), this::renderUiForState);
        
        viewModel.getProgressPercent().observe(getViewLifecycleOwner(), progress -> {
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        });
        
        viewModel.getErrorMessage().observe(getViewLifecycleOwner(), errorMsg -> {
            // Null or empty messages are ignored, so a cleared error leaves the previous status
            // text in place.
            if (errorMsg != null && !errorMsg.isEmpty()) {
                updateStatus(getString(R.string.registration_error, errorMsg));
            }
        });
    }
    
    private void renderUiForState(RegistrationViewModel.RegistrationState state) {
        // A null value is rendered the same way as the default branch, as idle.
        if (state == null) {
            renderIdleState();
            return;
        }
        
        switch (state) {
            case LICENSE_VALIDATION:
                renderLicenseValidationState();
                break;
            case CODE_GENERATION:
                renderCodeGenerationState();
                break;
            case WAITING_VALIDATION:
                renderWaitingValidationState();
                break;
            case COMPLETED:
                renderCompletedState();
                break;
            case ERROR:
                renderErrorState();
                break;
            default:
                renderIdleState();
                break;
        }
    }
    
    /**
     * Idle, license validation and code generation differ only in status text: the progress bar
     * shows and everything else is hidden.
     */
    private void renderIdleState() {
        updateStatus(getString(R.string.registration_status_waiting));
        showProgress(true);
        showBackButton(false);
        showCompleteButton(false);
        showRegistrationCode(false);
        showInstructions(false);
    }
    
    private void renderLicenseValidationState() {
        updateStatus(getString(R.string.registration_status_checking));
        showProgress(true);
        showBackButton(false);
        showCompleteButton(false);
        showRegistrationCode(false);
        showInstructions(false);
    }
    
    private void renderCodeGenerationState() {
        updateStatus(getString(R.string.registration_status_request_code));
        showProgress(true);
        showBackButton(false);
        showCompleteButton(false);
        showRegistrationCode(false);
        showInstructions(false);
    }
    
    /**
     * The code comes from a plain getter rather than LiveData, so it is read only when this state
     * renders; a null or empty code keeps the waiting text and hides the code view. Back is shown
     * so the host can return to configuration while waiting.
     */
    private void renderWaitingValidationState() {
        String code = viewModel.getRegistrationCode();
        if (code != null && !code.isEmpty()) {
            updateStatus(getString(R.string.registration_code_description));
            updateCode(code);
            showRegistrationCode(true);
        } else {
            updateStatus(getString(R.string.registration_status_waiting));
            showRegistrationCode(false);
        }
        showProgress(true);
        showBackButton(true);
        showCompleteButton(false);
        showInstructions(true);
    }
    
    private void renderCompletedState() {
        updateStatus(getString(R.string.registration_status_success));
        showProgress(false);
        showBackButton(false);
        showCompleteButton(true);
        showRegistrationCode(false);
        showInstructions(false);
    }
    
    /**
     * Leaves the status text untouched; the error text is written by the errorMessage observer
     * instead.
     */
    private void renderErrorState() {
        showProgress(false);
        showBackButton(true);
        showCompleteButton(false);
        showRegistrationCode(false);
        showInstructions(false);
    }
    
    /**
     * This and the other view helpers do nothing when their view field is null, such as before
     * bindViews has run.
     */
    private void updateStatus(String text) {
        if (tvStatus != null) {
            tvStatus.setText(text);
        }
    }
    
    private void updateCode(String code) {
        if (tvCode != null) {
            tvCode.setText(code);
        }
    }
    
    private void showInstructions(boolean show) {
        if (tvInstructions != null) {
            tvInstructions.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    private void showRegistrationCode(boolean show) {
        if (tvCode != null) {
            tvCode.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    private void showProgress(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    private void showBackButton(boolean show) {
        if (btnBack != null) {
            btnBack.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    private void showCompleteButton(boolean show) {
        if (btnComplete != null) {
            btnComplete.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
