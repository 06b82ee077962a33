/*
 * Turns a screen name into a new instance of the screen class mapped to it, and falls back to a
 * plain BaseScreen for any name not listed. The lookup is one chain of exact, case-sensitive
 * string comparisons tried from top to bottom, so the first matching branch decides the result.
 * Most branches compare against string literals, while two compare against constants held by the
 * target classes. Most targets come from this package, and a few come from app.base, app.screens
 * and other packages. Nothing is cached or stored, and each call constructs a fresh screen.
 */
package app.screens2

import app.base.BaseScreen
import app.base.BillingFormScreen
import app.base.PaypalFieldFragment
import app.base.RefreshingScreen
import app.cysarex.CysaRexChatScreen
import app.screens.ActivationScreen
import app.screens.EmployerSearchScreen
import app.screens.LoginScreen
import waitingroom.WaitingRoomViewController

/**
 * Holds no fields or state, so one instance can serve any number of create calls, and every
 * instance returns the same kind of screen for the same name. Adding a screen means adding a
 * branch to create. Where it goes matters only if its name equals one already listed, because the
 * earlier branch would then always win.
 */
class ScreenFactory {
    /**
     * Returns a newly constructed screen each time, never null and never shared between calls.
     * Matching uses plain String equality with no trimming or case folding. "LoginViewController"
     * yields a LoginScreen, while "loginViewController", or the same name with a trailing space,
     * matches no branch and yields a BaseScreen. An unknown or misspelled name therefore produces
     * a generic screen, not an exception.
     */
    fun create(name: String): BaseScreen {
        // The BlockingViewController branch compares against VIEW_NAME, which is a var. If it is
        // reassigned at runtime, the new value is what selects that controller, and the old name
        // falls through to BaseScreen. Several classes are named differently from the name they
        // serve. For example, "AllSetViewController" gives a RefreshingScreen and
        // "PharmacySearchViewController" gives a DistanceFormatter. Go by this mapping, not by
        // class names, when tracing which screen a name opens.
        return if (name == "AccountBillingEditViewController") CardFormScreen()
        else if (name == "AccountContactPreferencesViewController") NotificationSettingsScreen()
        else if (name == "AccountEmergencyContactEditViewController") ProviderScreen()
        else if (name == "AccountInvoicesListViewController") InvoiceListScreen()
        else if (name == "AccountProfileEditViewController") HearingImpairedScreen()
        else if (name == "AccountSecurityEditViewController") PasswordScreen()
        else if (name == "ActivationAccountViewController") SignUpValidationScreen()
        else if (name == "AddAllergyViewController") AllergyScreen()
        else if (name == "AddMedicationViewController") MedicationScreen()
        else if (name == "AddTreatmentViewController") TreatmentFormScreen()
        else if (name == "AllSetViewController") RefreshingScreen()
        else if (name == "AuthorizedConsenterEditViewController") MemberInfoScreen()
        else if (name == "AuthorizedConsenterNewViewController") VideoVisitRequest()
        else if (name == "AuthorizedConsentersListViewController") ConsenterListScreen()
        else if (name == "BhIntakeViewController") LastCompletedFieldScreen()
        else if (name == BiometricsViewController.TAG) BiometricsViewController()
        else if (name == BlockingViewController.VIEW_NAME) BlockingViewController()
        else if (name == "CareTeamMembersListController") CareTeamListController()
        else if (name == "CareTeamProfileDetailController") PushAlertScreen()
        else if (name == "CaseDetailsViewController") TimelineDecoration()
        else if (name == "ChatViewController") ChatScreen()
        else if (name == "ConsultSearchViewController") CurrentLocationSearchController()
        else if (name == "ConsultationBhScheduleViewController") SchedulingController()
        else if (name == "ConsultationConfirmationViewController") PaymentScreen()
        else if (name == "ConsultationContactInfo") EmailNotificationScreen()
        else if (name == "ConsultationDermIntakeViewController") TreatmentSelectionFragment()
        else if (name == "ConsultationDetailViewController") ConsultSummaryScreen()
        else if (name == "ConsultationImagesPcp") ConsultationRequestScreen()
        else if (name == "ConsultationListViewController") ConsultationListScreen()
        else if (name == "ConsultationScheduleViewController") RequestDateScreen()
        else if (name == "ConsultationSuccessViewController") OnDemandActionScreen()
        else if (name == "CreditCardController") BillingFormScreen()
        else if (name == "CustomerServiceCategoryViewController") ConfirmButtonScreen()
        else if (name == "DetailViewController") DetailDataScreenController()
        else if (name == "DoctorDetailViewController") ProviderDetailsScreen()
        else if (name == "DoctorEditViewController") ProviderEditScreen()
        else if (name == "DoctorNewViewController") DelegatingScreen()
        else if (name == "DoctorsListEHRViewController") DoctorRowScreen()
        else if (name == "DoctorsListViewController") DoctorListScreen()
        else if (name == "EmployerSearchViewController") EmployerSearchScreen()
        else if (name == "FilesListViewController") FilesListScreenController()
        else if (name == "FilterViewController") FilterScreen()
        else if (name == "HaveCodeViewController") ActivationScreen()
        else if (name == "CysaRexViewController") CysaRexChatScreen()
        else if (name == "HelpCenterSettingsViewController") ReportProblemScreen()
        else if (name == "ImageUploadInfoViewController") PhotoUploadScreen2()
        else if (name == "ImagesListViewController") AttachmentListController()
        else if (name == "KinsaViewController") KinsaDataScreen()
        else if (name == "ListViewController") ResultListScreen()
        else if (name == "LocationNotificationsViewController") LocationAlertsScreen()
        else if (name == "LoginViewController") LoginScreen()
        else if (name == "ManualPharmacyViewController") PharmacyScreen()
        else if (name == "MapViewController") PharmacyMapScreen2()
        else if (name == "MedicalHistoryViewController") MedicationAllergyScreen()
        else if (name == "MenuViewController") CloseMenuScreen()
        else if (name == "MessageCenterDetailViewController") MessageDetailScreen()
        else if (name == "MessageCenterListViewController") MessageCenterScreen()
        else if (name == "MessageCenterReplyViewController") SelectionScreen()
        else if (name == "MessageRoomViewController") MessageRoomScreen()
        else if (name == "MyGardafenViewController") ScrollCardScreen()
        else if (name == "NewPharmacyViewController") AreaCodePhoneScreen()
        else if (name == "NewProviderListViewController") ProviderSearchScreen()
        else if (name == "PaymentScreenViewController") PaypalFieldFragment()
        else if (name == "PermissionsViewController") PermissionServiceController()
        else if (name == "PharmacyDetailViewController") PharmacyScreen2()
        else if (name == "PharmacyListViewController") PharmacyListScreen()
        else if (name == "PharmacyMapDetailViewController") PharmacyItemScreen()
        else if (name == "PharmacyMapTemplatedViewController") PharmacyMapScreen3()
        else if (name == "PharmacyMapViewController") PharmacyMapScreen()
        else if (name == "PharmacySearchViewController") DistanceFormatter()
        else if (name == "PharmacySearchV2ViewController") PharmacySearchV2Screen()
        else if (name == "PhotoModalViewController") PhotoUploadScreen()
        else if (name == "PinTouchIDSettingsViewController") BiometricsSettingsScreen()
        else if (name == "ProviderListViewController") ProviderListScreen()
        else if (name == "QuickBloxViewController") QuickbloxChatController()
        else if (name == "SearchAllergyViewController") SearchAllergyScreen()
        else if (name == "SearchMedicationViewController") SearchScreen()
        else if (name == "SearchTreatmentViewController") TreatmentScreen()
        else if (name == "SectionedListViewController") SectionListScreen()
        else if (name == "SettingsLandingViewController") DemoModeScreen()
        else if (name == "SwitchServerViewController") ServerSwitchScreen()
        else if (name == "TemplatedListViewController") TemplatedListScreen()
        else if (name == "UpcomingConsultViewController") VideoVisitScreen()
        else if (name == "VideoRoomViewController") VideoVisitScreen2()
        else if (name == "WaitingRoomViewController") WaitingRoomViewController()
        else BaseScreen()
    }
}
