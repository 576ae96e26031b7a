/*
 * Builds a new session directory under n3ds-profile-sessions, copies the user data and state trees
 * into it, and records a SHA-256 for each copied source file so later code can confirm the sources
 * were left unchanged. create checks the identity, makes a UUID-named directory and copies both
 * trees through copyTree, whose entry and byte counters carry across both calls. It then verifies
 * the sources and writes an originals.json manifest. sourceDirectory reopens an earlier session
 * after checking its manifest's ROM identity, and stateCopy supplies a hash-checked copy of a
 * launch state. Every path checked through attributes rejects symbolic links and special files.
 */
package com.pelririo.nelkanoandroid;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Creates a self-verifying, copy-only diagnostic input directory. */
public final class N3dsDiagnosticSession {
    public final File directory, userData, states;
    public final String identity;
    /**
     * Maps each source file's absolute path to its hex digest; insertion order keeps the manifest
     * in copy order.
     */
    private final Map<Path,String> originals = new LinkedHashMap<>();
    /**
     * Totals across both trees: at most 4096 entries, counting directories, and 2 GiB of file
     * data.
     */
    private long bytes; private int entries;

    private N3dsDiagnosticSession(Path directory,String identity){ this.identity=identity; this.directory=directory.toFile(); userData=directory.resolve("userdata").toFile(); states=directory.resolve("states").toFile(); }

    public static N3dsDiagnosticSession create(File filesDir,String identity,File externalUserData,File externalStates) throws IOException {
        if(identity==null || !identity.matches("n3ds-[a-zA-Z0-9_-]{1,100}")) throw new IOException("invalid diagnostic ROM identity");
        Path parent=filesDir.toPath().resolve("n3ds-profile-sessions"),session;
        // The parent directory is created on first use; an existing one must be a real directory,
        // not a link.
        if(!Files.exists(parent,LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(parent); if(!attributes(parent).isDirectory()) throw new IOException("invalid diagnostic parent");
        // createDirectory fails if the path exists, so every session gets a fresh directory.
        session=parent.resolve("session-"+UUID.randomUUID()); Files.createDirectory(session); N3dsDiagnosticSession result=new N3dsDiagnosticSession(session,identity);
        result.copyTree(externalUserData.toPath(),result.userData.toPath()); result.copyTree(externalStates.toPath(),result.states.toPath()); result.verifyOriginals(); Files.writeString(session.resolve("originals.json"),result.manifest(),StandardOpenOption.CREATE_NEW); return result;
    }

    /**
     * Attributes are read without following links, so a link is seen as a link and rejected along
     * with other special entries.
     */
    private static BasicFileAttributes attributes(Path path) throws IOException { BasicFileAttributes a=Files.readAttributes(path,BasicFileAttributes.class,LinkOption.NOFOLLOW_LINKS); if(a.isSymbolicLink()||a.isOther()) throw new IOException("diagnostic link/special entry rejected"); return a; }
    public static File sourceDirectory(File filesDir,String name,String identity) throws IOException {
        // The name must be "session-" plus 36 hex digits or dashes, the shape create produces, so
        // it cannot contain dots or separators.
        if(name==null || !name.matches("session-[0-9a-fA-F-]{36}")) throw new IOException("invalid source session name"); Path parent=filesDir.toPath().resolve("n3ds-profile-sessions"),directory=parent.resolve(name);
        if(!attributes(parent).isDirectory() || !attributes(directory).isDirectory()) throw new IOException("invalid source session directory"); Path manifest=directory.resolve("originals.json");
        if(!attributes(manifest).isRegularFile() || Files.size(manifest)>2097152) throw new IOException("invalid source manifest");
        // A manifest that cannot be parsed or lacks rom_identity is reported as an IOException.
        try{ if(!identity.equals(new JSONObject(Files.readString(manifest)).getString("rom_identity"))) throw new IOException("source session ROM mismatch"); }catch(JSONException e){ throw new IOException("invalid source identity",e); }
        if(!attributes(directory.resolve("states")).isDirectory() || !attributes(directory.resolve("userdata")).isDirectory()) throw new IOException("invalid source session data");
        return directory.toFile();
    }

    private void copyTree(Path source,Path destination) throws IOException {
        // The destination is created even when the source is missing, so a session always has both
        // subdirectories.
        Files.createDirectory(destination); if(!Files.exists(source,LinkOption.NOFOLLOW_LINKS)) return;
        if(!attributes(source).isDirectory()) throw new IOException("diagnostic source is not a directory");
        // A file is copied only if it is at most 512 MiB and the total stays within 2 GiB; the
        // check subtracts the size from the limit so the sum cannot overflow. The source is hashed
        // before the copy, then the copy and the source again; any difference means the source
        // changed during capture. Anything else is rejected with the size-limit error.
        try(DirectoryStream<Path> stream=Files.newDirectoryStream(source)) { for(Path child:stream) { if(++entries>4096) throw new IOException("diagnostic entry limit"); BasicFileAttributes attributes=attributes(child); Path target=destination.resolve(child.getFileName().toString()); if(attributes.isDirectory()) copyTree(child,target); else if(attributes.isRegularFile() && attributes.size()<=512L*1024*1024 && bytes<=2L*1024*1024*1024-attributes.size()) { bytes+=attributes.size(); String digest=sha256(child); Files.copy(child,target,LinkOption.NOFOLLOW_LINKS); if(!digest.equals(sha256(target))||!digest.equals(sha256(child))) throw new IOException("diagnostic copy changed during capture"); originals.put(child.toAbsolutePath(),digest); } else throw new IOException("diagnostic size limit"); } }
    }

    public File stateCopy(File original) throws IOException {
        // A same-named copy already under states is preferred. Otherwise the original, up to 512
        // MiB, goes to launch.3dsstate in the session root; without REPLACE_EXISTING a second such
        // copy fails. Either way the hashes must match.
        if(original==null) return null; File copy=new File(states,original.getName()); if(!copy.isFile()) { if(attributes(original.toPath()).size()>512L*1024*1024) throw new IOException("diagnostic launch state size limit"); copy=new File(directory,"launch.3dsstate"); Files.copy(original.toPath(),copy.toPath(),LinkOption.NOFOLLOW_LINKS); }
        if(!sha256(original.toPath()).equals(sha256(copy.toPath()))) throw new IOException("diagnostic slot copy mismatch"); return copy;
    }
    /**
     * Rehashes every recorded source; the first mismatch throws and names the path.
     */
    public void verifyOriginals() throws IOException { for(Map.Entry<Path,String> original:originals.entrySet()) { if(!original.getValue().equals(sha256(original.getKey()))) throw new IOException("original changed during diagnostic session: "+original.getKey()); } }

    static String sha256(Path path) throws IOException {
        if(!attributes(path).isRegularFile()) throw new IOException("hash requires a regular file");
        // Reads in 64 KiB chunks and emits two lowercase hex digits per byte, 64 characters in
        // all; byte 0xA3 becomes "a3".
        try { MessageDigest digest=MessageDigest.getInstance("SHA-256"); try(InputStream input=Files.newInputStream(path,LinkOption.NOFOLLOW_LINKS)) { byte[] data=new byte[65536]; for(int read; (read=input.read(data))!=-1;) digest.update(data,0,read); } StringBuilder result=new StringBuilder(64); for(byte value:digest.digest()) { result.append(Character.forDigit((value>>>4)&15,16)).append(Character.forDigit(value&15,16)); } return result.toString(); } catch(NoSuchAlgorithmException e){ throw new IOException(e); }
    }
    private static String quote(String value){ StringBuilder result=new StringBuilder("\""); for(char character:value.toCharArray()){ if(character=='"'||character=='\\') result.append('\\').append(character); else if(character<' ') result.append(String.format("\\u%04x",(int)character)); else result.append(character); } return result.append('"').toString(); }
    /**
     * Builds compact JSON by hand: schema, rom_identity and one path/sha256 object per recorded
     * source.
     */
    private String manifest(){ StringBuilder result=new StringBuilder("{\"schema\":1,\"rom_identity\":").append(quote(identity)).append(",\"originals\":["); int index=0; for(Map.Entry<Path,String> original:originals.entrySet()) { if(index++>0) result.append(','); result.append("{\"path\":").append(quote(original.getKey().toString())).append(",\"sha256\":").append(quote(original.getValue())).append('}'); } return result.append("]}").toString(); }
}
