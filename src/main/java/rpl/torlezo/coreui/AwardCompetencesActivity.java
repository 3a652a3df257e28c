/*
 * Lets the user pick a competence to award to the holder of a stored swipe's card and, where that
 * competence needs one, an expiry date, then passes the choice to a main-menu activity. onCreate
 * loads the swipe named by the "swipeid" extra, starts rendering the card and fills the category
 * list. Choosing a category calls loadCompetences, and choosing a competence shows or hides the
 * expiry field. Each list is a spinner up to spinnerThreshold entries and an auto-complete box
 * above that, and getSelectedCompetenceId reads whichever is in use. Proceed stores the choice in
 * AppSession before returnToMainMenu starts the target activity.
 */
package rpl.torlezo.coreui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import app.torlezo.fragments.TitledDatePickerDialog;
import rpl.torlezo.data.NetworkRailDatabaseAdapter;
import rpl.torlezo.model.AwardableComp;
import rpl.torlezo.model.AwardableCompCategory;
import rpl.torlezo.model.SentinelCard;
import rpl.torlezo.model.SwipeEvent;
import rpl.torlezo.util.DateUtils;
import rpl.torlezo.util.MessageListener;
import rpl.torlezo.util.TintedArrayAdapter;
import rpl.torlezo.web.async.RenderCardTask;

public class AwardCompetencesActivity extends NfcActivity implements MessageListener
{
    private NetworkRailDatabaseAdapter dbAdapter;
    private SentinelCard sentinelCard;
    /**
     * Random UUID made fresh in each onCreate and passed to the main menu as the "batchid" extra.
     */
    private String batchId;
    private SwipeEvent swipeEvent;
    private Button backButton;
    private RenderCardTask renderCardTask;
    private ArrayList<AwardableCompCategory> categories;
    private AwardableCompCategoryAdapter categoryAdapter;
    private AwardableCompAdapter competenceAdapter;
    private Button proceedButton;
    private TextView textViewCompetence;
    private TextView textViewCategory;
    private TextView textViewExpiryLabel;
    /**
     * Competences of the most recently chosen category; null until a category has loaded, which
     * keeps useCompetenceAutoComplete false and so sends getSelectedCompetenceId down the spinner
     * path.
     */
    private ArrayList<AwardableComp> competences;
    private EditText editExpiryDate;

    /**
     * Set on the first accepted Proceed tap and never cleared, so the choice is stored and the
     * main menu started at most once per instance.
     */
    private boolean isSubmitting;

    // target activity to return to the main menu
    private String targetPackage = "rpl.torlezo.nfcclientv4";
    /**
     * Both defaults are replaced in onCreate by the intent's "lib" and "class" extras;
     * returnToMainMenu builds its explicit intent from whatever values these fields then hold.
     */
    private String targetClass = "rpl.torlezo.nfcclientv4.MainMenuActivity";

    /**
     * Replaces competences with the chosen category's list from the database and rewires the
     * competence widgets; both category selection paths call it with the chosen category id.
     */
    private void loadCompetences(String categoryId)
    {
        competences = dbAdapter.GetAwardableComps(categoryId);

        Spinner spinner = findViewById(R.id.awardCompetenceSpinner);
        AutoCompleteTextView completeTextView = findViewById(R.id.awardCompetenceSpinnerAutoComplete);
        // Suggestions appear after one typed character.
        completeTextView.setThreshold(1);
        completeTextView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Toggles the soft keyboard once a suggestion is picked; in auto-complete mode
                // this listener is replaced below, because a view keeps only one item-click
                // listener.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, 0);
            }
        });

        completeTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // remove existing text from view
                ((AutoCompleteTextView)v).setText("");
            }
        });

        // A null result from the database leaves both competence widgets as they were.
        if (competences != null)
        {
            if (useCompetenceAutoComplete())
            {
                // too much data - use auto completion
                competenceAdapter = new AwardableCompAdapter(this, R.layout.select_projects_list_row, R.id.textViewProjectName, competences, AppPreferences.getStandardColour(this));
                completeTextView.setAdapter(competenceAdapter);
                completeTextView.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);

                completeTextView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // The id comes from the adapter rather than the clicked position; a null
                        // id leaves the expiry field unchanged.
                        String competenceId = competenceAdapter.getSelectedId();

                        if (competenceId != null)
                        {
                            // The expiry field shows only when the competence's ExpiryID matches
                            // SpecifyExpiryWhenAwardingID with both sides lowercased; a null
                            // ExpiryID hides it, and INVISIBLE rather than GONE keeps the layout
                            // from shifting.
                            AwardableComp comp = dbAdapter.GetAwardableComp(competenceId);

                            // if expiry required, show element
                            if (comp.ExpiryID != null && comp.ExpiryID.toLowerCase().equals(AwardableComp.SpecifyExpiryWhenAwardingID.toLowerCase()))
                            {
                                editExpiryDate.setVisibility(View.VISIBLE);
                                textViewExpiryLabel.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                editExpiryDate.setVisibility(View.INVISIBLE);
                                textViewExpiryLabel.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
            }
            else
            {
                // small amount of data - just use spinner
                CompetenceItem competenceItems[] = new CompetenceItem[competences.size()];

                // Wraps each competence as a name/id pair, so the spinner shows Name and
                // getSelectedCompetenceId can return CompetenceID.
                for (int i = 0; i < competences.size(); i++)
                    competenceItems[i] = new CompetenceItem(competences.get(i).Name, competences.get(i).CompetenceID);

                TintedArrayAdapter<CompetenceItem> adapterCompetenceItems = new TintedArrayAdapter<>(this, android.R.layout.simple_spinner_item, competenceItems, "#000000");
                spinner.setAdapter(adapterCompetenceItems);

                spinner.setVisibility(View.VISIBLE);
                completeTextView.setVisibility(View.GONE);

                // A spinner also reports its initial selection, so the expiry field's visibility
                // is set for the first competence without a tap.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        CompetenceItem selectedItem = (CompetenceItem) parent.getItemAtPosition(position);

                        String competenceId = selectedItem.getId();
                        // Looks the competence up again by id to read its ExpiryID, then applies
                        // the same case-insensitive match as the auto-complete path.
                        String expiryId = dbAdapter.GetAwardableComp(competenceId).ExpiryID;

                        if (expiryId != null && expiryId.toLowerCase().equals(AwardableComp.SpecifyExpiryWhenAwardingID.toLowerCase()))
                        {
                            editExpiryDate.setVisibility(View.VISIBLE);
                            textViewExpiryLabel.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            editExpiryDate.setVisibility(View.INVISIBLE);
                            textViewExpiryLabel.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Fragments and Classes inheriting SpinnerSelectedListener must override this method;
                    //  even though it does nothing in this particular case.
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });
            }
        }
    }

    /**
     * Lists with more entries than this use the auto-complete box: 25 entries still get a spinner,
     * 26 switch to auto-complete.
     */
    private final int spinnerThreshold = 25;

    /**
     * Returns false for a null list, so a failed category load never selects auto-complete mode.
     */
    private Boolean useCategoryAutoComplete()
    {
        Boolean result = false;

        if (categories == null)
            return false;

        // if more than threshold for spinner
        if (categories.size() > spinnerThreshold)
            result = true;

        return result;
    }

    /**
     * Also decides which widget getSelectedCompetenceId reads, so it agrees with the mode
     * loadCompetences last chose because both read the same competences field.
     */
    private Boolean useCompetenceAutoComplete()
    {
        Boolean result = false;

        if (competences == null)
            return false;

        // if more than threshold for spinner
        if (competences.size() > spinnerThreshold)
            result = true;

        return result;
    }

    /**
     * Fills the category widget from onCreate; the database is asked to filter only when
     * AppSession holds a non-empty zone id.
     */
    private void loadCategories()
    {
        Boolean filter = false;

        if ((AppSession.getZoneId() != null && !AppSession.getZoneId().equals("")))
            filter = true;

        categories = dbAdapter.GetAwardableCompCategories(filter);
        Spinner spinner = findViewById(R.id.awardCompetenceCategorySpinner);

        AutoCompleteTextView completeTextView = findViewById(R.id.awardCompetenceCategorySpinnerAutoComplete);
        completeTextView.setThreshold(1);
        completeTextView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, 0);
            }
        });

        completeTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // remove existing text from view
                ((AutoCompleteTextView)v).setText("");
            }
        });

        if (categories != null)
        {
            if (useCategoryAutoComplete())
            {
                // too much data - use auto completion
                categoryAdapter = new AwardableCompCategoryAdapter(this, R.layout.select_projects_list_row, R.id.textViewProjectName, categories, AppPreferences.getStandardColour(this));
                completeTextView.setAdapter(categoryAdapter);

                // A picked suggestion loads its category's competences through the adapter's
                // selected id; this replaces the keyboard listener set above.
                completeTextView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        String categoryId = categoryAdapter.getSelectedId();

                        if (categoryId != null)
                            loadCompetences(categoryId);
                    }
                });

                completeTextView.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
            }
            else
            {
                // Categories reuse CompetenceItem as a name/id pair holding CategoryName and
                // CategoryID.
                CompetenceItem items[] = new CompetenceItem[categories.size()];

                for (int i = 0; i < categories.size(); i++)
                    items[i] = new CompetenceItem(categories.get(i).CategoryName, categories.get(i).CategoryID);

                TintedArrayAdapter<CompetenceItem> itemsAdpater = new TintedArrayAdapter<>(this, android.R.layout.simple_spinner_item, items, "#000000");
                spinner.setAdapter(itemsAdpater);
                // Because a spinner also reports its initial selection, the first category's
                // competences load as soon as the list is shown.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        CompetenceItem selectedItem = (CompetenceItem) parent.getItemAtPosition(position);
                        loadCompetences(selectedItem.getId());
                    }

                    // Fragments and Classes inheriting SpinnerSelectedListener must override this method;
                    //  even though it does nothing in this particular case.
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });

                completeTextView.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns null when nothing is chosen: before any category loads, competences is null, so the
     * spinner path runs on a spinner with no items and getSelectedItem gives null.
     */
    public String getSelectedCompetenceId()
    {
        String competenceId;

        if (useCompetenceAutoComplete())
            competenceId = competenceAdapter.getSelectedId();
        else
        {
            Spinner spinner = findViewById(R.id.awardCompetenceSpinner);
            CompetenceItem selectedItem = (CompetenceItem) spinner.getSelectedItem();

            competenceId = selectedItem == null ? null : selectedItem.getId();
        }

        return competenceId;
    }

    private void finishActivity()
    {
        finish();
    }

    /**
     * Starts the component named by targetPackage and targetClass with this run's batch id and an
     * awardCompetence flag, then finishes so this screen leaves the back stack.
     */
    private void returnToMainMenu()
    {
        Intent intent = new Intent();

        intent.setClassName(targetPackage, targetClass);
        intent.putExtra("batchid", batchId);
        intent.putExtra("awardCompetence", true);

        startActivity(intent);
        finish();
    }

    @Override
    public void onMessage(String messageFrom)
    {
        // Reacts only to the upload task's name: hides the upload progress dialog and leaves for
        // the main menu.
        if (messageFrom.equals("UploadSwipeTask"))
        {
            showProgressDialog(false, "Uploading Swipe", 0);
            returnToMainMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A new batch id per creation, so a recreated activity sends a different one.
        batchId = UUID.randomUUID().toString();
        String swipeId = getIntent().getStringExtra("swipeid");
        targetPackage = getIntent().getStringExtra("lib");
        targetClass = getIntent().getStringExtra("class");

        setContentView(R.layout.activity_award_competence);

        dbAdapter = AppSession.database;

        // The swipe must already be stored under the id passed as "swipeid"; its card supplies
        // every value rendered below.
        swipeEvent = dbAdapter.LoadSwipeEvent(swipeId);
        sentinelCard = swipeEvent.Card;

        loadCategories();

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finishActivity();
            }
        });

        Date cardDate;
        String cardDateText;

        // For the card type named here the expiry is a tick count that new Date reads as
        // milliseconds since the epoch and that is formatted as dd/MM/yyyy; any other type shows
        // its CSCSExpiryDate text unchanged.
        if (sentinelCard.CardType.equals("SkillGuard Card"))
        {
            cardDate = new Date(sentinelCard.getExpiryDateTicks());
            cardDateText = new SimpleDateFormat("dd/MM/yyyy").format(cardDate);
        }
        else
            cardDateText = sentinelCard.CSCSExpiryDate;

        renderCardTask = new RenderCardTask(this, sentinelCard.Firstname, sentinelCard.Surname, sentinelCard.PrimaryJobRole, sentinelCard.SentinelNumber,
                sentinelCard.getPrimarySponsor(), sentinelCard.getPhoto(), sentinelCard.Photo, sentinelCard.IssueNumber, sentinelCard.CardType, sentinelCard.Title, sentinelCard.Top,
                sentinelCard.Bottom, sentinelCard.Foil, cardDateText, AppPreferences.getClientName(this), AppPreferences.getSkillGuardRenderPack(this), AppPreferences.getCscsRenderPack(this), AppPreferences.getProductName(this));
        renderCardTask.execute("");

        proceedButton = findViewById(R.id.btnProceed);

        // Read once here and used only in the validation message.
        final String levelName = AppPreferences.getSiteLevelName(this);

        proceedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only a competence id is required; when the expiry field is visible, its text
                // must also pass DateUtils.isValidDate.
                if (getSelectedCompetenceId() != null)
                {
                    if (editExpiryDate.getVisibility() == View.VISIBLE && !DateUtils.isValidDate(editExpiryDate.getEditableText().toString()))
                        showMessageDialog("Cannot proceed", "Expiry Date is invalid.");
                    else
                    {
                        if (!isSubmitting)
                        {
                            // Disabling the button and setting isSubmitting together keep a
                            // repeated tap from storing the choice and starting the main menu
                            // twice.
                            proceedButton.setEnabled(false);
                            isSubmitting = true;

                            AppSession.setCompetenceId(getSelectedCompetenceId());
                            // The expiry text is stored even when the field is hidden, so it may
                            // be empty or hold a date entered for a competence chosen earlier.
                            AppSession.setCompetenceExpiryDate(editExpiryDate.getEditableText().toString());

                            returnToMainMenu();
                        }
                    }
                }
                else
                    showMessageDialog("Cannot proceed", "Competence" + " and " + levelName + " must be set.");
            }
        });

        textViewCompetence = findViewById(R.id.textView1a);
        textViewCategory = findViewById(R.id.textView2);
        textViewExpiryLabel = findViewById(R.id.textView3);

        // Each colour is parsed with Color.parseColor from the same preference string; a null
        // preference keeps the layout's own colours.
        if (AppPreferences.getStandardColour(this) != null)
        {
            backButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
            proceedButton.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));

            textViewCompetence.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
            textViewCategory.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
            textViewExpiryLabel.setTextColor(Color.parseColor(AppPreferences.getStandardColour(this)));
        }

        editExpiryDate = findViewById(R.id.editExpiryDate);
        // Not focusable, so a tap opens the date picker instead of the keyboard, and the field is
        // filled only through the picker.
        editExpiryDate.setFocusable(false);
        editExpiryDate.setClickable(true);

        editExpiryDate.setOnClickListener(new View.OnClickListener()
        {
            // calendar
            final Calendar calendar = Calendar.getInstance();

            // defaults for Date Picker
            int year = calendar.get(Calendar.YEAR);
            // year, month and day belong to this listener object: they start at today's date and
            // keep the last parsed values between taps, with month zero-based as Calendar gives
            // it.
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            @Override
            public void onClick(View v)
            {
                // assign defaults if date already set
                if (!editExpiryDate.getEditableText().toString().equals(""))
                {
                    // Reopening the picker starts from the date already in the field; text that
                    // fails to parse as dd/MM/yyyy is logged and the previous defaults are kept.
                    DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

                    try
                    {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(sdf.parse(editExpiryDate.getEditableText().toString()));

                        day = cal.get(Calendar.DAY_OF_MONTH);
                        month = cal.get(Calendar.MONTH);
                        year = cal.get(Calendar.YEAR);

                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                }

                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener()
                {
                    // The parameters shadow the listener's fields, so a picked date reaches those
                    // fields only by being parsed from the text on the next tap.
                    @Override
                    public void onDateSet(DatePicker arg0, int year, int month, int day)
                    {
                        // pad day and month to two digits
                        String strDay = "" + day;
                        // onDateSet's month is zero-based, so one is added before padding: day 5
                        // with month index 2 becomes "05/03/" followed by the year, the dd/MM/yyyy
                        // shape the parser above reads.
                        String strMonth = "" + (month + 1);

                        if ((month + 1) < 10)
                            strMonth = "0" + (month + 1);

                        if (day < 10)
                            strDay = "0" + day;

                        // insert into editDate
                        editExpiryDate.setText(strDay + "/" + strMonth + "/" + year);
                    }
                };

                // show date picker
                TitledDatePickerDialog datePickerDialog = new TitledDatePickerDialog(AwardCompetencesActivity.this, dateListener, day, month, year, "Select Expiry Date");
                datePickerDialog.show();
            }
        });
    }
}
