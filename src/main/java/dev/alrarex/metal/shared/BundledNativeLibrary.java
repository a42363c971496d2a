/*
 * Copies the native library resource out of the jar into a file under gameDir/alrarex/native and
 * opens it as a SymbolLookup. The first successful call caches the lookup, and later calls return
 * it whatever directory they pass. Because the method is synchronized, two first calls cannot
 * extract at the same time.
 */
package dev.alrarex.metal.shared;

import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.SymbolLookup;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HexFormat;
import java.util.zip.CRC32;

/// Unpacks the bundled native library into the game directory and loads it.
public final class BundledNativeLibrary {
	private static final String RESOURCE = "/native/macos-arm64/libmetalith.dylib";
	/**
	 * Set only after extraction and loading succeed, so a failed call leaves it null and the next
	 * call tries again.
	 */
	private static SymbolLookup symbols;

	private BundledNativeLibrary() {
	}

	public static synchronized SymbolLookup symbols(Path gameDir) throws IOException {
		if (symbols != null) {
			return symbols;
		}
		String os = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		if (!"Mac OS X".equals(os) || !"aarch64".equals(arch)) {
			throw new IllegalStateException("Metal rendering requires macOS on Apple Silicon, not " + os + "/" + arch);
		}

		try (InputStream input = BundledNativeLibrary.class.getResourceAsStream(RESOURCE)) {
			if (input == null) {
				throw new IOException("Missing bundled native library " + RESOURCE);
			}
			byte[] bytes = input.readAllBytes();
			// The CRC covers the whole resource and goes into the file name as eight lowercase hex
			// digits; for example, a CRC of 0x1A2B gives libmetalith-00001a2b.dylib.
			CRC32 crc = new CRC32();
			crc.update(bytes);
			Path directory = gameDir.resolve("alrarex").resolve("native");
			Files.createDirectories(directory);
			// The checksum in the file name keeps different library builds apart.
			Path library = directory.resolve("libmetalith-" + HexFormat.of().toHexDigits((int) crc.getValue()) + ".dylib");
			// An existing file with that name and length is reused. Otherwise the bytes go to a
			// temporary file in the same directory and are moved over it atomically, so the final
			// name never points at a half-written library.
			if (!Files.exists(library) || Files.size(library) != bytes.length) {
				Path temporary = Files.createTempFile(directory, "libmetalith", ".tmp");
				Files.write(temporary, bytes);
				Files.move(temporary, library, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			}
			// The global arena keeps the library loaded for the rest of the JVM's life.
			symbols = SymbolLookup.libraryLookup(library, Arena.global());
			return symbols;
		}
	}
}
