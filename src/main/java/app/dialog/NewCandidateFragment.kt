/*
 * Collects a new candidate's photo, personal details, phone format and messenger choices and sends
 * them as a NewCandidateCommand. newInstance puts the id in the arguments, onCreate reads it back,
 * and onViewCreated wires the buttons, builds the form through TitleListView and links the camera
 * manager to launchers that were registered when the fragment was constructed. Picked values are
 * kept in fields (imageFile, birthDate, gender, education) and in the input helpers, and submit
 * reads them all in one validation pass. The phone format is shared through
 * LocationPref.phoneFormatId, which the phoneId getter reads first and the format dialog writes.
 */
package app.dialog

import actionbar.ActionBarController
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import app.ui.base.BaseFragment
import candidate.CandidateInputModel
import candidate.Education
import com.bumptech.glide.Glide
import com.norneno.data.dto.Gender
import com.norneno.data.dto.PhoneInfo
import com.norneno.data.dto.locations.PhoneFormat
import com.norneno.data.dto.textdata.TextDataModelName
import com.norneno.data.pref.LocationPref
import com.norneno.data.pref.UserPref
import com.norneno.data.ws.response.NewCandidateResponse
import com.norneno.domain.background.callback.ErrorLoadCallback
import com.norneno.domain.command.NewCandidateCommand
import com.norneno.domain.di.component.AppComponent
import com.norneno.domain.exception.NoInternetException
import com.norneno.domain.managers.CameraGalleryManager
import com.norneno.domain.managers.FlagListManager
import com.norneno.domain.managers.TextDataManager
import com.norneno.domain.utility.NorneNoCalendar
import com.norneno.domain.utility.PhoneFormatUtils
import com.norneno.presentation.base.view.titlelist.TitleListView
import com.norneno.presentation.base.view.wheelPicker.WheelDatePicker
import app.ui.binding.FragmentNewCandidateBinding
import app.bottomdialog.OnDialogButtonListener
import app.bottomdialog.asString
import app.bottomdialog.createDialog
import app.bottomdialog.getRouter
import app.bottomdialog.hide
import app.bottomdialog.hideKeyboard
import app.bottomdialog.show
import app.bottomdialog.showAttentionFragmentDialogDefaults
import app.bottomdialog.showAttentionMessageDefaults
import app.bottomdialog.showChildListDialog
import form.BaseInputModel
import input.InputViewType
import input.SpinnerSelectListener
import java.io.File
import java.util.Calendar
import java.util.Locale
import permissions.permissionsBuilder
import ru.NorneNo.EssentukiShawerma.R
import app.options.FragmentInjector
import app.widget.LoadingProgress
import app.widget.TextFieldHelpers

class NewCandidateFragment : BaseFragment(), LoadingProgress {

	companion object {

		fun newInstance(vacancyId: String): NewCandidateFragment {
			val fragment = NewCandidateFragment()
			val args = Bundle()
			// The id is stored under this key and read back under the same key in onCreate, so
			// both places must change together.
			args.putString("KEY_CANDIDATE_ID", vacancyId)
			fragment.arguments = args
			return fragment
		}
	}

	/**
	 * Stays null until onViewCreated, so an activity result that arrives earlier is dropped by the
	 * safe calls in init.
	 */
	private var cameraManager: CameraGalleryManager? = null

	private var titleListView: TitleListView? = null
	private var birthdayInput: TextFieldHelpers? = null
	/**
	 * Holds the last confirmed date, not the date currently scrolled on the wheel; submit sends
	 * it, or an empty string when none was set.
	 */
	private var birthDate: String? = null
	private var gender: Gender? = null
	private var education: Education? = null
	private var candidateId: String? = null

	private var imageFile: File? = null

	private val genders = Gender.values()
	private val educations = Education.values()

	private var binding: FragmentNewCandidateBinding? = null

	private var phoneFormatListener : (() -> Unit)? = null
	private var phoneIdListener : ((String?) -> Unit)? = null

	private val textDataManager : TextDataManager by lazy { TextDataManager() }

	/**
	 * Filled from the TitleListView on every populateForm call and passed whole to the field check
	 * in submit.
	 */
	private val inputViews : MutableMap<BaseInputModel, TextFieldHelpers> = mutableMapOf()

	/**
	 * Built lazily on the first birthday click, and it pulls in the lazy datePicker with it.
	 */
	private val dateDialog: AlertDialog by lazy {
		context.createDialog(view = datePicker, listener = object : OnDialogButtonListener {
			override fun positiveButtonClicked() {
				birthdayInput?.setHint(datePicker.date)
				birthDate = datePicker.date
			}

			// Cancel moves the wheel back to the last confirmed date so an unconfirmed scroll is
			// not shown next time; with no confirmed date, the wheel keeps its position.
			override fun negativeButtonClicked() {
				birthDate?.let {
					datePicker.setDate(it)
				}
			}
		})
	}

	private val datePicker: WheelDatePicker by lazy {
		WheelDatePicker(context).apply {
			// The latest selectable year is the current year minus 11, so in year Y the wheel
			// stops at Y − 11.
			maxYear = NorneNoCalendar.getInstance().get(Calendar.YEAR) - 11
		}
	}

	private var galleryLauncher: ActivityResultLauncher<Intent>
	private var cameraLauncher: ActivityResultLauncher<Intent>

	// Phone format: the chosen one first, then the client's own, then the country's.
	private val phoneId: String?
		get() = LocationPref.phoneFormatId ?: UserPref.client?.phone?.formatId ?: LocationPref.country?.phoneFormatId

	/**
	 * registerForActivityResult has to run before the fragment is created, and calling it from the
	 * constructor meets that rule; each launcher hands its result to the manager with the matching
	 * request code.
	 */
	init {
		galleryLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
			cameraManager?.getImage(CameraGalleryManager.ATTACH_IMAGE_GALLERY_REQUEST_CODE, it.resultCode, it.data)?.let { file ->
				imageFile = file
				updateImagePreview()
			}
		}
		cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
			cameraManager?.getImage(CameraGalleryManager.ATTACH_IMAGE_CAMERA_REQUEST_CODE, it.resultCode, it.data)?.let { file ->
				imageFile = file
				updateImagePreview()
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		candidateId = arguments?.getString("KEY_CANDIDATE_ID")
	}

	override fun onStart() {
		super.onStart()
		ActionBarController.setTitle(getString(R.string.vacancy_new_candidate_title))
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		binding = FragmentNewCandidateBinding.inflate(inflater, container, false)
		return binding!!.root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Injection runs here, before setupListeners, so injected members exist by the time the
		// form and buttons are wired.
		FragmentInjector.attach(this)

		setupListeners()

		cameraManager = CameraGalleryManager(context, permissionsBuilder("android.permission.CAMERA").build(), this)
		// Clearing the image sets imageFile to null, so the preview goes back to the add icon and
		// submit asks for an avatar again.
		cameraManager?.changeImageListener = {
			imageFile = null
			updateImagePreview()
		}
		// The manager asks for a launch with request code 146 or 147; each has its own launcher.
		cameraManager?.forResultListener = { intent, requestCode ->
			when(requestCode) {
						CameraGalleryManager.ATTACH_IMAGE_GALLERY_REQUEST_CODE	-> 	launchIntent(intent, galleryLauncher)
						CameraGalleryManager.ATTACH_IMAGE_CAMERA_REQUEST_CODE	->	launchIntent(intent, cameraLauncher)
			}
		}

		// This is assigned after populateForm has run, but phoneListener looks it up only when it
		// is invoked, so format clicks still reach showPhoneFormats.
		phoneIdListener = {
			showPhoneFormats(it)
		}
	}

	private fun openImageDialog() {
		// The flag tells the manager whether an image is already attached.
		cameraManager?.openDialog(imageFile != null)
	}

	private fun setupListeners() {
		with(binding!!) {
			toolbar.setNavigationClickListener {
				getRouter().exit()
			}

			avatar.setOnClickListener {
				openImageDialog()
			}

			button.setOnClickListener {
				submit()
			}

			populateForm()

			setupSocialButtons()
		}
	}

	private fun setupSocialButtons() {
		with(binding!!) {
			// All four messenger toggles start deselected; each click flips one, and submit reads
			// isSelected from each view.
			setSelectedState(newCandidateTelegram, false)
			setSelectedState(newCandidateWhatsapp, false)
			setSelectedState(newCandidateViber, false)
			setSelectedState(newCandidateFacebook, false)

			val listener: (View) -> Unit = {
				setSelectedState(it, !it.isSelected)
			}

			newCandidateTelegram.setOnClickListener(listener)
			newCandidateWhatsapp.setOnClickListener(listener)
			newCandidateViber.setOnClickListener(listener)
			newCandidateFacebook.setOnClickListener(listener)
		}
	}

	private fun setSelectedState(view: View, state: Boolean) {
		view.isSelected = state
		// Alpha is the only visual cue for the state: 1 when selected, 0.4 when not.
		view.alpha = if (state) 1f else 0.4f
	}

	private fun updateImagePreview() {
		with(binding!!) {
			if (imageFile == null) {
				newCandidateImageAdd.show()
				newCandidateImage.hide()
			} else {
				newCandidateImageAdd.hide()
				newCandidateImage.show()
				Glide.with(this@NewCandidateFragment)
						.load(imageFile)
						.centerCrop()
						.circleCrop()
						.into(newCandidateImage)
			}
		}
	}

	/**
	 * Clears the container and the field map first, so calling this again rebuilds the form
	 * without duplicating fields.
	 */
	private fun populateForm() {
		with(binding!!) {
			fields.removeAllViews()

			inputViews.clear()

			val titleList = TitleListView(context)

			val layoutData = mutableListOf<CandidateInputModel>()
			layoutData.add(CandidateInputModel(TextDataModelName.CANDIDATE_NAME, UserPref.client?.name, InputViewType.EDIT, true))

			val phone = CandidateInputModel(TextDataModelName.CANDIDATE_PHONE, UserPref.client?.phone?.number, InputViewType.EDIT, true)
			// The phone field is seeded from the client's own format, falling back to the
			// country's, and does not consult the LocationPref choice that phoneId reads first.
			phone.phoneFormatId = UserPref.client?.phone?.formatId ?: LocationPref.country?.phoneFormatId
			layoutData.add(phone)

			// Reading the client's date back from the picker gives birthDate the picker's format,
			// so submit has a birthday even when the dialog is never opened.
			UserPref.client?.dateOfBirth?.let {
				datePicker.setDate(it)
				birthDate = datePicker.date
			}

			layoutData.add(CandidateInputModel(TextDataModelName.CANDIDATE_BIRTHDAY, datePicker.formatDate(UserPref.client?.dateOfBirth), InputViewType.CLICK, true))
			layoutData.add(CandidateInputModel(TextDataModelName.CANDIDATE_GENDER, null, InputViewType.SPINNER, true))
			layoutData.add(CandidateInputModel(TextDataModelName.CANDIDATE_EDUCATION, null, InputViewType.SPINNER, true))
			layoutData.add(CandidateInputModel(TextDataModelName.CANDIDATE_EMAIL, null, InputViewType.EDIT, false))
			layoutData.add(CandidateInputModel(TextDataModelName.CANDIDATE_MESSAGE, null, InputViewType.EDIT, false))

			titleList.setClickListener { fieldType ->
				if (fieldType == TextDataModelName.CANDIDATE_BIRTHDAY) {
					dateDialog.show()
				}
			}
			// The spinner lists follow the order of the enum constants, so the positions that come
			// back in the listeners below index the same arrays.
			titleList.setSpinnerItemsCreator { fieldType ->
				when (fieldType) {
					TextDataModelName.CANDIDATE_GENDER -> genders.map { gender -> gender.hintRes.asString() }
					TextDataModelName.CANDIDATE_EDUCATION -> educations.map { education -> education.titleRes.asString() }
					else -> null
				}
			}
			titleList.setSpinnerListenerCreator { fieldType ->
				when (fieldType) {
					TextDataModelName.CANDIDATE_GENDER -> object : SpinnerSelectListener {
						override fun onItemSelected(position: Int) {
							gender = genders[position]
						}
					}
					TextDataModelName.CANDIDATE_EDUCATION -> object : SpinnerSelectListener {
						override fun onItemSelected(position: Int) {
							education = educations[position]
						}
					}
					else -> null
				}
			}
			titleList.setupFields(null, layoutData, fields)
			fields.addView(titleList)

			// indexOf returns −1 when the value is not in Gender.values(), and the guard then
			// leaves the spinner unselected.
			UserPref.client?.gender?.let { clientGender ->
				val index = Gender.values().indexOf(clientGender)
				if (index >= 0) {
					titleList.selectSpinnerItem(index, TextDataModelName.CANDIDATE_GENDER)
				}
			}

			// Keeping this helper lets the date dialog's confirm button write the chosen date into
			// the field's hint.
			birthdayInput = titleList.inputViews.entries.firstOrNull { it.key.modelName == TextDataModelName.CANDIDATE_BIRTHDAY }?.value
			titleListView = titleList
			inputViews.putAll(titleList.inputViews)

			val flagListManager = FlagListManager()
			// Reads the current format id before hiding the keyboard, then hands it to
			// phoneIdListener, which opens the format list.
			val phoneListener: () -> Unit = {
				val selectedId = phoneId
				view?.hideKeyboard()
				phoneIdListener?.invoke(selectedId)
			}
			// The returned listener is called after a format is picked, and its lambda reads
			// phoneId so the field follows the new choice.
			phoneFormatListener = flagListManager.getListener(phone, titleList, phoneListener, fields, inputViews) {
				return@getListener phoneId
			}
			flagListManager.initManager(phone, titleList, phoneListener)
		}
	}

	/**
	 * The return inside forEach leaves the whole function with the first matching field's text;
	 * when there is no list, no match or null text, the result is an empty string.
	 */
	private fun getFieldValue(fieldType: TextDataModelName) : String{
		titleListView?.let {
			it.views?.forEach { item ->
				if (item.key.modelName == fieldType) {
					return item.value.getInputText() ?: ""
				}
			}
		}
		return ""
	}

	/**
	 * Checks run in order and the first failure stops the submit: a missing id closes the screen,
	 * a missing photo shows the avatar message, field errors show their text, and a missing gender
	 * or education returns without any message.
	 */
	private fun submit() {
		val candidateId = candidateId
		if (candidateId.isNullOrEmpty()) {
			getRouter().exit()
			return
		}
		val imageFile = imageFile
		if (imageFile == null) {
			showAttentionFragmentDialogDefaults(R.string.new_candidate_error_avatar) {}
			return
		}

		// The pattern depends on the same phoneId that is sent with the number, so validation and
		// request use one format.
		val regex = PhoneFormatUtils.getPhoneRegularById(true, phoneId)

		// A non-null result is the message shown to the user; null means every field passed.
		val error = textDataManager.checkInputDataFields(inputViews, regex)

		if (error != null) {
			showAttentionMessageDefaults(error, onConfirm = {})
			return
		}

		val name = getFieldValue(TextDataModelName.CANDIDATE_NAME)
		val phone = getFieldValue(TextDataModelName.CANDIDATE_PHONE)

		val birthday = birthDate ?: ""
		val gender = gender ?: return
		val education = education ?: return
		val email = getFieldValue(TextDataModelName.CANDIDATE_EMAIL)
		val message = getFieldValue(TextDataModelName.CANDIDATE_MESSAGE)
		val telegram = binding!!.newCandidateTelegram.isSelected
		val whatsapp = binding!!.newCandidateWhatsapp.isSelected
		val viber = binding!!.newCandidateViber.isSelected
		val facebook = binding!!.newCandidateFacebook.isSelected

		val phoneFormatId = phoneId

		val phoneInfo = PhoneInfo(phoneFormatId, phone)

		// Locale.US keeps lowercasing independent of the device language, so a constant named ABC
		// is always sent as "abc".
		val command = NewCandidateCommand(candidateId, imageFile, name, phoneInfo, birthday, gender.name.lowercase(Locale.US), education.name.lowercase(Locale.US), email, message, telegram, whatsapp, viber, facebook)
		val callback = ErrorLoadCallback<NewCandidateResponse>()
		callback.setProgress(this)
		// Only NoInternetException produces a message here; any other error shows nothing from
		// this callback.
		callback.setOnError {
			if (it is NoInternetException) {
				showAttentionMessageDefaults(R.string.error_loading.asString(), onConfirm = {})
			}
		}
		// A response flagged as an error is ignored; otherwise confirming the success message
		// closes the screen.
		callback.setOnSuccess {
			if (!it.isError) {
				showAttentionMessageDefaults(R.string.new_candidate_send.asString(), onConfirm = {
					getRouter().exit()
				})
			}
		}
		// Passing this to setProgress means showProgress and hideProgress, below, are driven by
		// the request.
		norneNoController.execute(command, callback)
	}

	private fun showPhoneFormats(selectedId : String?){
		// Formats are listed by name with the current id preselected; when no formats are stored,
		// nothing is shown.
		LocationPref.phoneFormats?.sortedBy { it.name }?.let{
			showChildListDialog(it.toMutableList(), it.find { format -> format.id == selectedId }, { format -> (format as PhoneFormat).name }, { item ->
				LocationPref.phoneFormatId = (item as? PhoneFormat)?.id
				phoneFormatListener?.invoke()
			})
		}

	}

	override fun showProgress() {
		binding!!.newCandidateProgress.root.show()
	}

	override fun hideProgress() {
		binding!!.newCandidateProgress.root.hide()
	}

	/**
	 * Any binding!! after this point throws, so view work must stop once the view is destroyed.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		binding = null
	}

	override fun injectComponent(appComponent: AppComponent) {
		appComponent.inject(this)
	}

}
