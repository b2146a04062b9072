/*
 * Reads JSON state files from a chosen directory and posts them as multipart form uploads to a
 * remote service. On Android O and later, files are found through a storage-access tree URI
 * wrapped in DocumentFile and opened with the content resolver. On older versions they are opened
 * directly from a fixed path under external storage. getGameStateFile is the shared reader behind
 * uploadGame and upload, while uploadCurrentDeck reads its own file. Each upload checks the API
 * key, reads file contents into memory, sends a form holding the key plus file parts through a
 * fresh HTTP client, and uploadGame and upload post a notification when the request returns
 * without throwing.
 */
package com.jalririo.snapsync

import android.app.Activity
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.app.NotificationCompat
import androidx.documentfile.provider.DocumentFile
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Stateless helpers live in a companion object, so callers invoke them on the class without
 * creating an instance.
 */
class UploadHelpers {
    companion object {
        /**
         * Returns the bytes of GameState.json, or null on newer Android when the tree URI is null,
         * the tree cannot be wrapped, the file is absent, or opening it throws. The activity
         * parameter is not read.
         */
        fun getGameStateFile(treeUri: Uri?, contentResolver: ContentResolver, applicationContext: Context, activity: Activity?): ByteArray? {
            /**
             * Get the game state file contents as a byte array.
             */
            var gameStateInputStream: InputStream?

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Each step here returns null instead of throwing, so a missing directory grant or
                // missing file makes callers skip their upload.
                val directoryUri = treeUri ?: return null

                val directoryDocumentFile = DocumentFile.fromTreeUri(applicationContext, directoryUri) ?: return null

                // findFile looks only at direct children of the tree, so the file must sit at the
                // top level of the chosen directory.
                val gameStateFileDocumentFile = directoryDocumentFile.findFile("GameState.json") ?: return null

                gameStateInputStream = try {
                    contentResolver.openInputStream(gameStateFileDocumentFile.uri)
                }
                //Catch any errors gracefully
                catch (e: Exception) {
                    return null
                }

            } else {
                // The open in this branch is not wrapped in try, so a FileNotFoundException for an
                // absent file reaches the caller instead of becoming null.
                val baseDirectory = Environment.getExternalStorageDirectory().path + "/Android/data/com.nvsgames.snap/files/Standalone/States/nvprod/"
                val gameStateFile = File("$baseDirectory" + "GameState.json")
                gameStateInputStream = FileInputStream(gameStateFile)
            }

            // Reads the whole file into memory at once and closes it, so callers get a snapshot of
            // the file as it was at this moment.
            val gameState: ByteArray = gameStateInputStream?.use { it.readBytes() }!!

            return gameState
        }

        /**
         * Uploads PlayState.json as the current_deck part. It returns silently on an empty key or
         * unreadable file, and reports the request outcome only by printing it.
         */
        suspend fun uploadCurrentDeck(apiKey: String?, treeUri: Uri?, contentResolver: ContentResolver?, applicationContext: Context?, activity: Activity?) {
            //Make sure we have an apiKey
            if (apiKey == null || apiKey == "") {
                return
            }
            // The if expression yields the opened stream, and the returns inside it leave the
            // whole function, not just the branch.
            val playStateInputStream: InputStream? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val directoryUri = treeUri ?: return

                val directoryDocumentFile = DocumentFile.fromTreeUri(applicationContext!!, directoryUri) ?: return

                val gameStateFileDocumentFile = directoryDocumentFile.findFile("PlayState.json") ?: return

                // The try is the branch's last expression, so a successful open becomes the value
                // of playStateInputStream.
                try {
                    contentResolver!!.openInputStream(gameStateFileDocumentFile.uri)
                }
                //Catch any errors gracefully
                catch (e: Exception) {
                    return
                }

            } else {
                val baseDirectory = Environment.getExternalStorageDirectory().path + "/Android/data/com.nvsgames.snap/files/Standalone/States/nvprod/"
                val gameStateFile = File("$baseDirectory" + "PlayState.json")
                FileInputStream(gameStateFile)
            }

            //Nothing to upload without a play state
            val gameState = playStateInputStream ?: return

            // use closes the client once the block ends, including when the request throws.
            HttpClient(Android).use { client ->

                val formData = formData {
                    append("apikey", apiKey)
                    // The stream is read to the end and closed while the form is built, before any
                    // request is sent, so the part carries a byte snapshot.
                    append("current_deck", gameState.use { it.readBytes() }, Headers.build {
                        append(HttpHeaders.ContentType, "application/json")
                        append(HttpHeaders.ContentDisposition, "filename=\"PlayState.json\"")
                    })
                }

                try {
                    // Sends a POST with a hand-built multipart body, where the other uploads use
                    // submitFormWithBinaryData for the same kind of request.
                    var response: HttpResponse = client.request {
                        method = HttpMethod.Post
                        setBody(MultiPartFormDataContent(formData))
                        url("https://deck-sync.example/u/set-current-deck/")
                    }
                    // Only the response object is printed, and its status is not inspected here.
                    println(response)

                } catch (e: Exception) {
                    println(e)
                }
            }
        }

        /**
         * Uploads GameState.json as the game part and posts a notification after the request
         * returns. It needs non-null contentResolver and applicationContext, while activity is
         * only passed through.
         */
        suspend fun uploadGame(apiKey: String?, treeUri: Uri?, contentResolver: ContentResolver?, applicationContext: Context?, activity: Activity?) {
            //Make sure we have an apiKey
            if (apiKey == null || apiKey == "") {
                return
            }

            //If no game is available just return
            val gameState: ByteArray? = getGameStateFile(treeUri, contentResolver!!, applicationContext!!, activity) ?: return

            //Send the upload
            HttpClient(Android).use { client ->

                val formData = formData {
                    append("apikey", apiKey)
                    // gameState cannot be null here, because the elvis return above already ran on
                    // null.
                    append("game", gameState!!, Headers.build {
                        append(HttpHeaders.ContentType, "application/json")
                        append(HttpHeaders.ContentDisposition, "filename=\"GameState.json\"")

                    })
                }

                try {
                    // The notification below runs only when this call returns without throwing.
                    client.submitFormWithBinaryData(
                        formData = formData,
                        block = {
                            url("https://deck-sync.example/u/api-upload-game/")
                        }
                    )
                    //We successfully uploaded data
                    var builder = NotificationCompat.Builder(applicationContext, "service_channel")
                        .setSmallIcon(R.drawable.ic_upload)
                        .setContentTitle("Match Synced")
                        .setContentText("We synced your match with deck-sync.example")
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                    var notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Uses id 2, the same as upload, so a newer notification from either function
                    // replaces one still showing. On Android O and later the "service_channel"
                    // channel must already exist for it to appear.
                    notificationManager.notify(2, builder.build())

                } catch (e: Exception) {
                    // Failures are printed and swallowed, so the caller gets no signal that the
                    // upload failed.
                    println(e)
                }
            }
        }

        /**
         * Uploads the collection, profile, reward and game state files in one request. It returns
         * false for an empty key, unreadable game state, or a failed open on newer Android.
         * Otherwise it returns true, even when the request itself fails.
         */
        suspend fun upload(apiKey: String?, treeUri: Uri?, contentResolver: ContentResolver?, applicationContext: Context?, activity: Activity?): Boolean {
            /**
             * Upload the users collection.
             *
             * `treeUri`: The URI of the directory to read the files from.
             * `contentResolver`: The content resolver to use for the operation.
             * `activity` (Optional): The current activity.
             */

            //Make sure we got a valid apiKey
            if (apiKey == null || apiKey == "") {
                return false
            }

            // Each of these streams is assigned in exactly one branch below and consumed while the
            // form is built.
            var collectionPublicInputStream: InputStream?
            var profilePublicInputStream: InputStream?
            var rewardsStateInputStream: InputStream?

            //Retrieve the gameState file from the helper function
            val gameState: ByteArray?
            gameState = getGameStateFile(treeUri, contentResolver!!, applicationContext!!, activity)
            // Game state is read first, so a missing GameState.json ends the call before the other
            // three files are opened.
            if (gameState === null) {
                return false
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // treeUri is non-null here on newer Android, because getGameStateFile returns null
                // for a null URI and that case already returned false.
                val directoryUri = treeUri!!

                val directoryDocumentFile = DocumentFile.fromTreeUri(applicationContext, directoryUri)

                val collectionFileDocumentFile = directoryDocumentFile?.findFile("CollectionState.json")
                val profileFileDocumentFile = directoryDocumentFile?.findFile("ProfileState.json")
                val rewardFileDocumentFile = directoryDocumentFile?.findFile("RewardState.json")

                // The !! checks sit inside the try, so a file that findFile did not locate raises
                // an exception that is caught and turned into false.
                try {
                    collectionPublicInputStream = contentResolver.openInputStream(collectionFileDocumentFile!!.uri)
                    profilePublicInputStream = contentResolver.openInputStream(profileFileDocumentFile!!.uri)
                    rewardsStateInputStream = contentResolver.openInputStream(rewardFileDocumentFile!!.uri)
                }
                //Catch any errors gracefully
                catch (e: Exception) {
                    return false
                }

            } else {
                // Uses the same fixed directory as the pre-O branches of the other functions.
                val baseDirectory = Environment.getExternalStorageDirectory().path + "/Android/data/com.nvsgames.snap/files/Standalone/States/nvprod/"
                val collectionStateFile = File("$baseDirectory" + "CollectionState.json")
                val profileStateFile = File("$baseDirectory" + "ProfileState.json")
                val rewardsStateFile = File("$baseDirectory" + "RewardState.json")
                collectionPublicInputStream = FileInputStream(collectionStateFile)
                profilePublicInputStream = FileInputStream(profileStateFile)
                rewardsStateInputStream = FileInputStream(rewardsStateFile)
            }

            HttpClient(Android).use { client ->

                val formData = formData {
                    append("apikey", apiKey)
                    // Each stream is read fully and closed by use as its part is appended. Parts
                    // are added in the order collection, profile, reward, game.
                    append("collection", collectionPublicInputStream!!.use { it.readBytes() }, Headers.build {
                        append(HttpHeaders.ContentType, "application/json")
                        append(HttpHeaders.ContentDisposition, "filename=\"CollectionState.json\"")
                    })

                    append("profile", profilePublicInputStream!!.use { it.readBytes() }, Headers.build {
                        append(HttpHeaders.ContentType, "application/json")
                        append(HttpHeaders.ContentDisposition, "filename=\"ProfileState.json\"")
                    })

                    append("reward", rewardsStateInputStream!!.use { it.readBytes() }, Headers.build {
                        append(HttpHeaders.ContentType, "application/json")
                        append(HttpHeaders.ContentDisposition, "filename=\"RewardState.json\"")
                    })

                    append("game", gameState!!, Headers.build {
                        append(HttpHeaders.ContentType, "application/json")
                        append(HttpHeaders.ContentDisposition, "filename=\"GameState.json\"")
                    })
                }

                try {
                    client.submitFormWithBinaryData(
                        formData = formData,
                        block = {
                            url("https://deck-sync.example/u/api-upload-data/")
                        }
                    )
                    // Same channel and id as uploadGame, with a title naming profile data instead
                    // of a match.
                    var builder = NotificationCompat.Builder(applicationContext, "service_channel")
                        .setSmallIcon(R.drawable.ic_upload)
                        .setContentTitle("Profile Data Synced")
                        .setContentText("We synced your profile data with deck-sync.example")
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                    var notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.notify(2, builder.build())

                } catch (e: Exception) {
                    println(e)
                }
            }
            // Reached whether or not the request succeeded, since its exceptions are caught inside
            // the client block.
            return true
        }
    }
}
