/*
 * Persists one boolean setting in a private app file laid out as a version int followed by a
 * single byte. The constructor loads it at once, and setEnabled writes the file only when the
 * value actually changes. A missing or unreadable file leaves the default false.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SettingsStore {

    private Context context = null;
    private String fileName = null;
    private boolean enabled = false;

    public SettingsStore(Context context, String fileName) {

        this.context = context;
        this.fileName = fileName;

        loadSettings();
    }

    private void loadSettings() {

        if ((context != null) && (fileName != null)) {

            try {
                FileInputStream stream = context.openFileInput(fileName);
                if (stream == null) return;

                DataInputStream data = new DataInputStream(stream);

                int version = data.readInt();
                // Only version 1 or later is read, and a file holding just the version int keeps
                // enabled false.
                if (version >= 1) {

                    if (data.available() > 0)
                        enabled = data.readByte() != 0;
                }

                data.close();
            }
            catch (FileNotFoundException ignored) {

                // Do nothing.
            }
            catch (IOException e) {

                // An empty or truncated file makes readInt throw EOFException, which is an
                // IOException, so it is logged here and the value stays unchanged.
                Log.e("Settings", "Error reading settings file: " + fileName);
            }
        }
    }

    public void setEnabled(boolean enabled) {

        if (this.enabled != enabled) {

            this.enabled = enabled;
            saveSettings();
        }
    }

    public boolean isEnabled() {

        return enabled;
    }

    public void saveSettings() {

        if ((context != null) && (fileName != null)) {

            FileOutputStream stream = null;

            try {
                // MODE_PRIVATE replaces any earlier content, so each save rewrites the whole file
                // in the format loadSettings reads.
                stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                if (stream == null) return;

                DataOutputStream data = new DataOutputStream(stream);

                data.writeInt(1);
                data.writeByte(enabled ? 1 : 0);

                // Closing the DataOutputStream also closes the underlying file stream.
                data.close();
                stream.close();
            }
            catch (FileNotFoundException e) {

                Log.e("Settings", "Unable to create output stream for file: " + fileName);
            }
            catch (IOException e) {

                Log.e("Settings", "Error writing to settings file: " + fileName);
            }
            finally {

                // Closes the file after a write error too.
                AppUtils.closeQuietly(stream);
            }
        }
    }
}
