/*
 * Shows an upload form for one tracklog file, fills it from intent extras and sends it through a
 * single XContestUploader. Pressing the upload button copies the form views into the uploader's
 * form fields, opens the file, reads it into a string and runs the upload on a background
 * AsyncTask behind a progress dialog. Results come back through an UploadListener, which shows the
 * flight URL, flight id and a message on the UI thread. When the uploader reports fields that need
 * more data, showAdditionalData builds spinners whose selections are put into the same uploader,
 * so they go with later submits. The controlViews and optionValues maps hold the state of these
 * spinners.
 */
package app.contest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.altair.AltAir;
import app.altair.R;
import app.utils.DialogUtils;
import app.utils.Logger;
import app.utils.StreamUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the upload, its lifetime also bounds the temporary tracklog, which onDestroy deletes
 * when the caller asked for that.
 */
public class XContestActivity extends Activity {

    /**
     * Inside the anonymous listeners and tasks below, "this" means the inner object, so these
     * fields keep a reference to the activity.
     */
    private final Context context = this;
    private final Activity activity = this;

	/**
	 * Both come from intent extras in onCreate; filePath is opened again on each submit and
	 * deleted in onDestroy.
	 */
	String fileName;
	String filePath;

    boolean deleteTempFile = false;

    /**
     * One instance serves every submit, so form fields set by earlier submits or by option
     * spinners stay in it for the next upload.
     */
    final XContestUploader uploader = new XContestUploader();

    /**
     * Maps a server field name to its spinner, so describing the same field again reuses that
     * spinner instead of adding another to the layout.
     */
    private Map<String, View> controlViews = new HashMap<String, View>();
    /**
     * Keys are the field name, "_$_" and the spinner position, for example "flight[x]_$_1" for the
     * second option of field "flight[x]"; values are what gets submitted.
     */
    private Map<String, String> optionValues = new HashMap<String, String>();


    private String textOf(int resId) {
        return ((EditText)findViewById(resId)).getText().toString();
    }

	private void submitFlight() {
        Spinner faiClassSpinner = (Spinner)findViewById(R.id.glider_fai_class);
        int realIdx = faiClassSpinner.getSelectedItemPosition();

        // A negative position means nothing is selected; the bounds check also covers a key array
        // shorter than the spinner's entries.
        if (realIdx >= 0) {
            // The position is mapped through this key array, so its entries must be in the same
            // order as the spinner's list.
            String[] keys = getResources().getStringArray(R.array.xcontest_glider_fai_class_key);
            if (realIdx < keys.length) {
                String faiValue = keys[realIdx];
                uploader.putFormField("flight[fai_class]", faiValue);
            }

        }

        String takeoffName = textOf(R.id.takeoff_name);
        uploader.putFormField("flight[takeoff_name]", takeoffName);

        CheckBox isActive = (CheckBox)findViewById(R.id.is_active);
        uploader.putFormField("flight[is_active]", isActive.isChecked() ? "Y" : "N");

        String comment = textOf(R.id.comment);
        uploader.putFormField("flight[comment]", comment);
        uploader.putFormField("flight[glider_name]", textOf(R.id.glider_name));

        // filePath is opened again here, so a file that became unreadable after onCreate is
        // reported by startUpload.
        startUpload(fileName, filePath);
    }

    private void setTextOf(int resId, String text) {
        ((EditText)findViewById(resId)).setText(text);
    }


    /**
     * Builds or refreshes one spinner from a field description with "name", "label" and "options";
     * each option gives a "value", a "text" and optionally "selected".
     */
    private void addOptionField(String name, JSONObject field) throws JSONException {
        String fieldName = null;

        if (field.has("name")) {
            fieldName = field.getString("name");
        }

        String fieldLabel = null;

        if (field.has("label")) {
            fieldLabel = field.getString("label");
        }

        LinearLayout layout = (LinearLayout)findViewById(R.id.linear_layout);
        TextView labelView = new TextView(context);
        labelView.setText(fieldLabel);

        List<String> optionLabels = new ArrayList<String>();
        int selectedItemIdx = -1;
        if (field.has("options")) {
            JSONArray options = field.getJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                if (options.isNull(i)) {
                    continue;
                }
                JSONObject option = options.getJSONObject(i);
                String optionValue = null;
                String optionLabel = null;

                if (option.has("value")) {
                    optionValue = option.getString("value");
                }

                if (option.has("text")) {
                    optionLabel = option.getString("text");
                }
                // The spinner position; skipped null entries take none.
                int position = optionLabels.size();
                optionLabels.add(optionLabel);

                boolean isSelected = false;
                if (option.has("selected")) {
                    isSelected = option.getBoolean("selected");
                }
                // Only the first option flagged as selected is used; later flags are ignored.
                if (isSelected && selectedItemIdx == -1) {
                    selectedItemIdx = position;
                }
                if (optionValues.containsKey(fieldName + "_$_" + position)) {
                    controlViews.remove(fieldName + "_$_" + position);
                }
                // A repeated description overwrites the value at each position it lists.
                optionValues.put(fieldName + "_$_" + position, optionValue);
            }
        }

        Spinner control = null;
        // A spinner built for this field name earlier is reused, so its listener and its place in
        // the layout stay as they were.
        if (controlViews.containsKey(fieldName)){
            control = (Spinner)controlViews.get(fieldName);
        }
        if (control == null) {
            control = new Spinner(context);
            controlViews.put(fieldName, control);
            // The anonymous listener can capture only a final local, so the new spinner is copied
            // here.
            final Spinner tmpControl = control;
            control.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, View view, int position, final long id) {
					// The field name is looked up on each event rather than captured, by searching
					// controlViews for this spinner.
					String fieldName = keyOf(tmpControl);
					if (fieldName == null) {
						Logger.logWithTag("XContestActivity", "Control not found!");
						return;
					}
					// Selecting position 1 of field "glider" sends the value stored under
					// "glider_$_1"; a position with no stored value removes the field from the
					// form.
					if (optionValues.containsKey(fieldName + "_$_" + position)) {
						String value = optionValues.get(fieldName + "_$_" + position);
						uploader.putFormField(fieldName, value);
					} else {
						uploader.removeFormField(fieldName);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					String fieldName = keyOf(tmpControl);
					if (fieldName == null) {
						Logger.logWithTag("XContestActivity", "Control not found!");
					} else {
						uploader.removeFormField(fieldName);
					}
				}

				// Compares by identity and scans every entry, returning the first key whose view
				// is this spinner.
				String keyOf(View control) {
					Set<Map.Entry<String, View>> entries = controlViews.entrySet();
					for (Map.Entry<String,View> entry : entries) {
						if (entry.getValue() == control) {
							return entry.getKey();
						}
					}
					return null;
				}
			});
            // Label and spinner are added only when the spinner is new, so a reused spinner keeps
            // its first label.
            layout.addView(labelView);
            layout.addView(control);
        }

        // A fresh adapter replaces all entries each time the field is described.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, optionLabels);

        control.setAdapter(adapter);
        // Without a flagged option the spinner keeps its own default position.
        if (selectedItemIdx != -1) {
            control.setSelection(selectedItemIdx);
        }


    }

    /**
     * Reads the whole stream on the calling thread, then uploads on a background thread and
     * reports the result in a dialog.
     */
    void uploadTrack(final String fileName, InputStream tracklog ) {

        final XContestUploader.UploadListener listener = new XContestUploader.UploadListener() {
            @Override
            public void onResult(final boolean success, final String message) {
                // The views and the dialog may be touched only on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String title = success ? "Uploaded successfully" : "Uploading error";
                        String text = title;
                        // A null or empty server message leaves just the title.
                        if (message != null && message.length() > 0) {
                            text = title + "\n" + message;
                        }
                        ((TextView)findViewById(R.id.flight_url)).setText(uploader.getFlightUrl());
                        ((TextView)findViewById(R.id.flight_id)).setText(uploader.getFlightId());
                        // A dialog cannot be shown on a destroyed activity's window.
                        if (!isDestroyed())
                            DialogUtils.showMessage(context, R.string.xcontest, text);
                    }
                });
            }
        };

        // The background task works on this string rather than on the stream.
        final String tracklog1 = StreamUtils.readString(tracklog);

        // Hands the field descriptions to showAdditionalData, which shows them on the UI thread,
        // and returns null.
        final XContestUploader.FieldErrorFixer fixer = new XContestUploader.FieldErrorFixer() {
			@Override
			public Map<String, String> correct(final Map<String, String> objectMap) {
				showAdditionalData(objectMap);
				return null;
			}
		};

		// Both are set before execute so the background upload sees them.
		uploader.setListener(listener);
        uploader.setFixer(fixer);
        AsyncTask<String, String, String> uploadTask = new AsyncTask<String, String, String>() {
            ProgressDialog progress = null;

            @Override
            protected String doInBackground(String[] params){
                String fileName_ = params[0];

                // Uses the method's fileName argument; the task parameter is read into fileName_
                // and not used further.
                uploader.setFileName(fileName);
                uploader.setTracklog(tracklog1);
                uploader.upload();

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Runs on the UI thread once upload returns, closing the dialog shown in
                // onPreExecute. Its window is gone when the activity was destroyed meanwhile.
                if (!isDestroyed())
                    progress.dismiss();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress = new ProgressDialog(XContestActivity.this);
                progress.setTitle(R.string.upload);
                progress.setMessage("Upload in progress...\n\nPlease wait");
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The dialog cannot be dismissed by the user, so it stays until onPostExecute.
                progress.setCancelable(false);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                progress.setIndeterminate(true);
                progress.show();
            }
        };

        uploadTask.execute("test");
    }


	/**
	 * A readable file is opened and passed to uploadTrack; otherwise the path is logged and shown
	 * in a toast.
	 */
	public void startUpload(String fileName, String filePath) {
		boolean canRead = false;

		File tracklog = new File(filePath);

		canRead = tracklog.canRead();
		if (canRead) {
			String msg = "Tracklog file not found";
			InputStream stream = null;
			try {
				stream = new FileInputStream(tracklog);
			} catch (FileNotFoundException e) {
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				return;
			}
			uploadTrack(fileName, stream);
		} else {
			AltAir.logInfo(tracklog.getAbsolutePath()
					+ " - tracklog couldn't be read. Exit.");
			String msg = "Tracklog file:\n" + tracklog.getAbsolutePath()
					+ "\n" + "couldn't be read";
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Each map value is expected to be JSON text; text that fails to parse is added to the message
	 * as it is. An object of type "options" also gets a spinner, and its "label" goes into the
	 * message, which appears as "null" when the label is missing.
	 */
	public void showAdditionalData(final Map<String, String> objectMap) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				String text = "Please, provide additional data:\n";

				Set<Map.Entry<String, String>> entries = objectMap.entrySet();
				for (Map.Entry<String, String> entry : entries) {

					String name = entry.getKey();
					String objectText = entry.getValue();
					JSONObject object = null;

					try {
						object = new JSONObject(objectText);
					} catch (JSONException e) {
						Logger.logExceptionDefault(e);
					}
					if (object == null) {
						text += "\n" + objectText;
						continue;
					}
					try {
						String objectType = null;
						if (object.has("type")) {
							objectType = object.getString("type");
						}

						if (objectType != null) {
							if (objectType.equals("options")) {
								addOptionField(name, object);
							}
						}

						String label = null;

						if (object.has("label")) {
							label = object.getString("label");
						}

						text += "\n" + label;

					} catch (JSONException e) {
						Logger.logExceptionDefault(e);
					}
				}


				// One message lists all fields, shown after every spinner has been built.
				DialogUtils.showMessage(context, R.string.xcontest, text);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set first because the steps below look up its views.
		setContentView(R.layout.xcontest_activity);

        Intent callingIntent = getIntent();
		
		fileName = callingIntent.getStringExtra("file_name");

		filePath = callingIntent.getStringExtra("file_path");
		
		String login = callingIntent.getStringExtra("login");
		String password = callingIntent.getStringExtra("password");

        callingIntent.getStringExtra("fai_class_text");
        String accountFaiClassKey = callingIntent.getStringExtra("fai_class");

        String gliderName = callingIntent.getStringExtra("glider_name");
        setTextOf(R.id.glider_name, gliderName);

        this.deleteTempFile = callingIntent.getBooleanExtra("delete_tmp_file", false);

        // Finds the account's class key in glider_fai_class_key and selects the same position in
        // the spinner; submitFlight maps that position back through xcontest_glider_fai_class_key.
        if (accountFaiClassKey != null) {
            String[] keys = getResources().getStringArray(R.array.glider_fai_class_key);
            int i = -1;
            // The loop stops at the first match because i leaves -1.
            for (int j = 0; i == -1 && j < keys.length; j++) {
                String key = keys[j];
                if (accountFaiClassKey.equals(key)) {
                    i = j;
                }
            }
            if (i >= 0 && i < keys.length) {
                ((Spinner) findViewById(R.id.glider_fai_class)).setSelection(i);
            }
        }

        setTextOf(R.id.track_file_name, fileName);

        // Without a login the field shows where the login is set instead.
        if (login != null && login.length() > 0) {
            setTextOf(R.id.login, login);
        } else {
            setTextOf(R.id.login, "--> Settings: Pilot/XContest");
        }

        // Credentials are passed on as received, null included.
        uploader.setUsername(login);
        uploader.setPassword(password);

        Button uploadBtn = (Button) findViewById(R.id.upload);
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFlight();
            }
        });

        Button  cancelBtn = (Button)findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

        // Tapping the flight URL offers copying it, opening it or sharing it, and also shows it in
        // a toast.
        final TextView flightUrlView = (TextView) findViewById(R.id.flight_url);
        flightUrlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showDialogWithNeutralButton(
                        context,
                        R.string.tracklog,
                        flightUrlView.getText().toString(),
                        R.string.copy,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ClipboardManager clipman = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                if (clipman != null) {
                                    clipman.setText(flightUrlView.getText());
                                }
                            }
                        },
                        R.string.open,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
								String s = flightUrlView.getText().toString().trim();
								if (!s.startsWith("http://") && !s.startsWith("https://")) {
									s = "http://" + s;
                                }
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW,
								        Uri.parse(s));
                                startActivity(intent);
                            }
                        },
                        R.string.share,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the URL as given, without adding a scheme.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(flightUrlView.getText().toString()));
                                startActivity(intent);
                            }
                        });
                Toast.makeText(context, flightUrlView.getText(), Toast.LENGTH_LONG).show();
            }
        });
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
        // The temp tracklog is deleted when the activity is destroyed, whatever the upload's
        // outcome, but not when it is only recreated for a configuration change.
        if (deleteTempFile && !isChangingConfigurations()) {
            File tmpTrackLog = new File(filePath);
            boolean deleted = tmpTrackLog.delete();
            AltAir.log("xcontest", "tmp file: " + this.filePath + " " + (deleted ? " was deleted successfully" : "was not deleted"));
        }
		super.onDestroy();
	}
}
