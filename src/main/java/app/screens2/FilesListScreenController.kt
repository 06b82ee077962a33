/*
 * Shows the files listed under screen_data as a list of rows. getListData reads the files array,
 * and buildRows rebuilds rows from listData. Each entry becomes an AttachmentFile wrapped in a
 * FileMessage, and entries the deserializer returns null for are skipped. The screen named
 * FilesList uses its own title as its empty title.
 */
package app.screens2

import app.message.FileMessage
import com.gardafen.members.sdk.data.AttachmentFile
import org.json.JSONArray
import org.json.JSONObject

class FilesListScreenController : ResultListScreen() {
    companion object {}
    /*
     * Methods
     */
    override fun getListData(): JSONArray? {
        val fieldData = screenData.data["screen_data"]
        val data = fieldData as? JSONObject ?: return null
        return data.optJSONArray("files")
    }
    override fun buildRows() {
        rows.clear();
        val data = listData
        // A null list gives zero iterations and leaves rows empty.
        for (i in 0 until (data?.length() ?: 0)) {
            val row = data?.getJSONObject(i) ?: continue
            val files = AttachmentFile.JsonDeserializer.fromJson(row) ?: continue;
            val item = FileMessage(files, this)
            rows.add(item)
        }
    }
    override fun getEmptyTitle(isEmpty : Boolean): String {
        return if (this.screenData.name == "FilesList") screenData.title else super.getEmptyTitle(isEmpty);
    }
}
