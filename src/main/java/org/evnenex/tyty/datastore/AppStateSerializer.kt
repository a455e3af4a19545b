/*
 * Keeps a single AppState protobuf message in a DataStore file named app_state.pb. The serializer
 * below converts bytes to and from that message, and the Context extension at the end exposes the
 * store.
 */
package org.evnenex.tyty.datastore

import android.content.Context
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.Serializer
import androidx.datastore.dataStore
import com.google.protobuf.InvalidProtocolBufferException
import java.io.InputStream
import java.io.OutputStream
import org.evnenex.tyty.proto.AppState

/**
 * protobuf 序列化器
 * 负责本地 DataStore 保存完整对象状态时的读写。
 */
object AppStateSerializer : Serializer<AppState> {
    override val defaultValue: AppState = AppState.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): AppState =
        try {
            AppState.parseFrom(input)
        } catch (exception: InvalidProtocolBufferException) {
            // Turning parse failures into CorruptionException lets DataStore run its corruption
            // handling instead of surfacing a raw protobuf error.
            throw CorruptionException("Cannot read proto.", exception)
        }

    override suspend fun writeTo(t: AppState, output: OutputStream) {
        t.writeTo(output)
    }
}

val Context.appStateDataStore: DataStore<AppState> by dataStore(
    fileName = "app_state.pb",
    serializer = AppStateSerializer
)
