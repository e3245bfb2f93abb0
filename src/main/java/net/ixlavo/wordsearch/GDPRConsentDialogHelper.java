/*
 * Shows a modal consent dialog whose title, button label and HTML message are chosen by the
 * default locale's three-letter ISO 639-2 language code. English is used for eng and for every
 * code without its own case. MessageFormat fills the message's {0} and {1} placeholders with the
 * terms and privacy addresses, and the result is shown as clickable links in a padded TextView.
 * The dialog cannot be cancelled and offers only an accept button, whose clicks go to the caller's
 * listener.
 */
package net.ixlavo.wordsearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.text.MessageFormat;
import java.util.Locale;

public class GDPRConsentDialogHelper {

    public static void show(Context context, DialogInterface.OnClickListener positiveListener) {
        String welcomeText;
        String dialogText;
        String acceptText;
        // getISO3Language turns the default locale's language into a three-letter code; for
        // example, a Portuguese (Brazil) locale gives "por" and selects the Portuguese text. It
        // throws MissingResourceException for a language that has no such code.
        switch (Locale.getDefault().getISO3Language()) {
            case "fra":
                welcomeText = "Bienvenue !";
                acceptText = "Accepter";
                // The apostrophes in these messages are typographic (’). A plain ASCII apostrophe
                // starts quoted text in MessageFormat and would stop {0} and {1} from being
                // replaced.
                dialogText = "Pour continuer à jouer, vous devez confirmer que vous acceptez nos <a href=\"{0}\">conditions d’utilisation</a> et que vous avez lu notre <a href=\"{1}\">politique de confidentialité</a>";
                break;

            case "deu":
                welcomeText = "Herzlich willkommen!";
                acceptText = "Akzeptieren";
                dialogText = "Um weiter spielen zu können, müssen Sie bestätigen, dass Sie unseren <a href=\"{0}\">Nutzungsbedingungen zustimmen</a> und unsere <a href=\"{1}\">Datenschutzrichtlinie</a> gelesen haben";
                break;

            case "spa":
                welcomeText = "¡Bienvenido!";
                acceptText = "Aceptar";
                dialogText = "Para continuar jugando, debe confirmar que acepta nuestros <a href=\"{0}\">Términos de Servicio</a> y que ha leído nuestra <a href=\"{1}\">Política de Privacidad</a>";
                break;

            case "ita":
                welcomeText = "Benvenuto!";
                acceptText = "Accetta";
                dialogText = "Per continuare a giocare, è necessario confermare l’accettazione dei nostri <a href=\"{0}\">Termini di servizio</a> e aver letto la nostra <a href=\"{1}\">Informativa sulla privacy</a>";
                break;

            case "nld":
                welcomeText = "Welkom!";
                acceptText = "Accepteren";
                dialogText = "Om door te spelen, moet je bevestigen dat je akkoord gaat met onze <a href=\"{0}\">Servicevoorwaarden</a> en ons <a href=\"{1}\">Privacybeleid</a> hebt gelezen";
                break;

            case "por":
                welcomeText = "Bem vinda!";
                acceptText = "Aceitar";
                dialogText = "Para continuar jogando, você precisa confirmar que concorda com nossos <a href=\"{0}\">Termos de Serviço</a> e leu nossa <a href=\"{1}\">Política de Privacidade</a>";
                break;

            case "pol":
                welcomeText = "Witamy!";
                acceptText = "Akceptuj";
                dialogText = "Aby kontynuować grę, musisz potwierdzić, że akceptujesz nasze <a href=\"{0}\">Warunki korzystania</a> z usługi i zapoznasz się z naszą <a href=\"{1}\">Polityką prywatności</a>";
                break;

            case "ell":
                welcomeText = "Καλώς ορίσατε!";
                acceptText = "Αποδοχή";
                dialogText = "Για να συνεχίσετε να παίζετε, πρέπει να επιβεβαιώσετε ότι συμφωνείτε με τους <a href=\"{0}\">Όρους Παροχής</a> Υπηρεσιών και να διαβάσετε την Πολιτική Προστασίας <a href=\"{1}\">Προσωπικών Δεδομένων</a>";
                break;

            case "hun":
                welcomeText = "Üdvözöljük!";
                acceptText = "Elfogadás";
                dialogText = "A játék folytatásához meg kell erősítenie, hogy elfogadja az <a href=\"{0}\">Általános Szerződési Feltételeinket</a>, és elolvasta <a href=\"{1}\">adatvédelmi szabályzatunkat</a>";
                break;

            case "bul":
                welcomeText = "Добре дошли!";
                acceptText = "Приемане";
                dialogText = "За да продължите да играете, трябва да потвърдите, че сте съгласни с <a href=\"{0}\">Общите ни условия</a> и сте прочели нашата <a href=\"{1}\">Декларация за поверителност</a>";
                break;

            case "ron":
                welcomeText = "Bine ati venit!";
                acceptText = "Acceptați";
                dialogText = "Pentru a continua să jucați, trebuie să confirmați că sunteți de acord cu <a href=\"{0}\">Termenii și condițiile</a> și că ați citit <a href=\"{1}\">Politica noastră de confidențialitate</a>";
                break;

            case "ces":
                welcomeText = "Vítejte!";
                acceptText = "Přijmout";
                dialogText = "Chcete-li pokračovat v přehrávání, musíte potvrdit souhlas s našimi <a href=\"{0}\">smluvními podmínkami</a> a přečíst si naše <a href=\"{1}\">zásady ochrany osobních údajů</a>";
                break;

            case "hrv":
                welcomeText = "Dobrodošli!";
                acceptText = "Prihvati";
                dialogText = "Da biste nastavili reprodukciju, morate potvrditi prihvaćanje naših <a href=\"{0}\">Uvjeta pružanja usluge</a> i pročitajte naše <a href=\"{1}\">Pravila o privatnosti</a>";
                break;
            case "eng":
            // eng shares the default branch, so an unlisted language such as Japanese ("jpn") also
            // gets the English text.
            default:
                welcomeText = "Welcome!";
                acceptText = "Accept";
                dialogText = "To continue playing, you need to confirm that you agree to our <a href=\"{0}\">Terms of Service</a> and have read our <a href=\"{1}\">Privacy Policy</a>";
                break;
        }

        // {0} becomes the terms address and {1} the privacy address; every message places both
        // inside href attributes.
        String message = MessageFormat.format(dialogText,
                "https://studio.example/eula.php",
                "https://studio.example/privacy.php");

        // A custom view holds the message so that its movement method can be set for the links.
        TextView tv = new TextView(context);
        // Padding is given in pixels, so the visible gap changes with screen density.
        tv.setPadding(50, 50, 50, 50);
        // Dark text suits the light dialog theme used below.
        tv.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
        // Anchors become link spans, but they only respond to taps because
        // of the movement method set next.
        tv.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setView(tv);
        builder.setTitle(welcomeText);
        // Back presses and taps outside do not close the dialog, so the user can dismiss it only
        // with the accept button.
        builder.setCancelable(false);
        // No negative or neutral button is added, so accepting is the only choice offered.
        builder.setPositiveButton(acceptText, positiveListener);
        // The context must be able to host a dialog window, such as an activity.
        builder.create().show();
    }
}
