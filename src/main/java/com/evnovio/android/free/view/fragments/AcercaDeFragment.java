/*
 * Builds the about screen: it shows the app version and turns four text views into underlined
 * links. Help opens a web page through ACTION_VIEW, and report problem opens an email composer
 * through a chooser with a preset subject. Terms of service and privacy policy each replace the
 * help frame with a new TermsFragment. When it opens, it also expands the host's app bar, so the
 * host activity must be a MainActivity.
 */
package com.evnovio.android.free.view.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnovio.android.free.R;
import com.evnovio.android.free.utils.VersionController;
import com.evnovio.android.free.view.activities.MainActivity;

public class AcercaDeFragment extends BlendedFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_acerca_de, container, false);
        final TextView blendedVersionTV       = view.findViewById(R.id.blended_version_tv);
        final TextView ayudaLinkTV            = view.findViewById(R.id.ayuda_link_tv);
        final TextView reportarProblemaTV     = view.findViewById(R.id.reportar_problema_tv);
        final TextView terminosDeServicioTV   = view.findViewById(R.id.terminos_de_servicio_tv);
        final TextView politicaDePrivacidadTV = view.findViewById(R.id.politicas_de_privacidad_tv);
        final VersionController versionController = new VersionController(getContext());

        ((MainActivity) getBActivity()).getAppBarLayout().setExpanded(true, true);

        // Shows the version name and code side by side. For example, version name 2.1 and code 34
        // give "Blended Versión 2.1(34)", with no space before the parenthesis.
        blendedVersionTV.setText("Blended Versión " + versionController.getDeviceCurrentAppVersion() + "(" + versionController.getVersionCode() + ")");

        // The span runs from 0 to the text's length, underlining the whole label defined in the
        // layout; each link below repeats this pattern.
        final SpannableString ayudaLinkSpannableText = new SpannableString(ayudaLinkTV.getText());
        ayudaLinkSpannableText.setSpan(new UnderlineSpan(), 0, ayudaLinkSpannableText.length(), 0);
        ayudaLinkTV.setText(ayudaLinkSpannableText);
        ayudaLinkTV.setOnClickListener(v -> {
            // ACTION_VIEW with an https URI lets the system choose an app that can show web pages.
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://support.example"));
            startActivity(intent);
        });

        final SpannableString reportarProblemaSpannableText = new SpannableString(reportarProblemaTV.getText());
        reportarProblemaSpannableText.setSpan(new UnderlineSpan(), 0, reportarProblemaSpannableText.length(), 0);
        reportarProblemaTV.setText(reportarProblemaSpannableText);
        reportarProblemaTV.setOnClickListener(v -> {
            // ACTION_SENDTO with a mailto URI limits the choice to email apps. createChooser shows
            // the "Enviar Correo" picker every time instead of a remembered default.
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto: support@support.example"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Error en Blended Android");
            startActivity(Intent.createChooser(emailIntent, "Enviar Correo"));
        });

        final SpannableString terminosDeServicioSpannableText = new SpannableString(terminosDeServicioTV.getText());
        terminosDeServicioSpannableText.setSpan(new UnderlineSpan(), 0, terminosDeServicioSpannableText.length(), 0);
        terminosDeServicioTV.setText(terminosDeServicioSpannableText);
        // This link and the privacy link both open a fresh TermsFragment in the help frame, under
        // the same tag.
        terminosDeServicioTV.setOnClickListener(v -> replaceFragment(R.id.help_frame, new TermsFragment(), "TermsFragment", true));

        final SpannableString politicaDePrivacidadSpannableText = new SpannableString(politicaDePrivacidadTV.getText());
        politicaDePrivacidadSpannableText.setSpan(new UnderlineSpan(), 0, politicaDePrivacidadSpannableText.length(), 0);
        politicaDePrivacidadTV.setText(politicaDePrivacidadSpannableText);
        politicaDePrivacidadTV.setOnClickListener(v -> replaceFragment(R.id.help_frame, new TermsFragment(), "TermsFragment", true));

        return view;
    }
}
