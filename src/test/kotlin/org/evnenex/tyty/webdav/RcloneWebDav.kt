package org.evnenex.tyty.webdav

import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * A real WebDAV server for the tests: Debian's rclone serving a folder of test files on a free
 * loopback port, under the base path /dav, with Basic auth:
 *   rclone serve webdav DIR --addr 127.0.0.1:PORT --baseurl /dav --user U --pass P --config /dev/null
 */
class RcloneWebDav(val user: String = "tyty", val pass: String = "secret") : AutoCloseable {

    val root: File = Files.createTempDirectory("webdav").toFile()
    val port: Int = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port/dav"
    private val process: Process

    init {
        // 根目录: 两个文件夹、两个视频、一个不显示的文本; Movies 下有字幕候选
        file("Movies/Movie.mkv", "movie bytes")
        file("Movies/Movie2.srt", "1")
        file("Movies/Movie.en.srt", "1")
        file("Movies/Movie.srt", "1")
        file("Movies/notes.txt", "x")
        file("Movies/Extras/clip.mp4", "clip")
        file("zeta/z.mkv", "z")
        file("Alpha.mkv", "alpha")
        file("a b 电影.mp4", "ab")
        file("readme.txt", "readme")

        process = ProcessBuilder(
            "rclone", "serve", "webdav", root.path,
            "--addr", "127.0.0.1:$port", "--baseurl", "/dav",
            "--user", user, "--pass", pass, "--config", "/dev/null"
        ).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.INHERIT)
            .start()
        val deadline = System.currentTimeMillis() + 15_000
        while (!listening()) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "rclone did not start on $port" }
            Thread.sleep(50)
        }
    }

    private fun file(path: String, text: String) {
        File(root, path).apply { parentFile.mkdirs() }.writeText(text)
    }

    private fun listening(): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }
    }.isSuccess

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
        root.deleteRecursively()
    }
}
