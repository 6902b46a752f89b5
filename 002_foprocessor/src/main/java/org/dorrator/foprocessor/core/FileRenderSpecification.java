package org.dorrator.foprocessor.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Captures information about a single render request. 
 *
 */
public class FileRenderSpecification implements Externalizable {

	private IFile inputFile;
	private IPath outputPath;
	private String mimeType;
	private Map<String, Serializable> properties = new HashMap<String, Serializable>();
	
	public IFile getInputFile() {
		return inputFile;
	}
	public void setInputFile(IFile inputFile) {
		this.inputFile = inputFile;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public IPath getOutputPath() {
		return outputPath;
	}
	public void setOutputFile(IPath outputPath) {
		this.outputPath = outputPath;
	}
	
	/**
	 * Swaps the extension on the file's filesystem location, so "doc.fo" with "pdf" gives
	 * "doc.pdf" in the same folder.
	 */
	public static IPath computeOutputFile(IFile inputFile, String extension) {
    	IPath fullPath = inputFile.getLocation();
    	IPath path = fullPath.removeFileExtension().addFileExtension(extension);
    	return path;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(outputPath.toPortableString());
		out.writeUTF(mimeType);
		out.writeObject(properties);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		outputPath = Path.fromPortableString(in.readUTF());
		mimeType = in.readUTF();
		// Unchecked cast; the map's contents are whatever the stream held.
		properties = (Map<String, Serializable>) in.readObject();
	}
	
	/**
	 * Serializes the whole spec and Base64-encodes it; returns null if serialization throws. The
	 * input file is not written, so fromString must be given it again.
	 */
	public static String toString(FileRenderSpecification spec) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(spec);
			oos.close();
		} catch (IOException e) {
			return null;
		}
		return Base64.byteArrayToBase64(bos.toByteArray());
	}
	
	/**
	 * Decodes a string produced by toString. The input file is not part of the serialized form, so
	 * the caller supplies it and it is set on the result. Returns null for null input or any
	 * decode failure.
	 */
	public static FileRenderSpecification fromString(IFile inputFile, String spec) {
		if (spec == null) return null;
		byte[] specBytes = Base64.base64ToByteArray(spec);
		ByteArrayInputStream bis = new ByteArrayInputStream(specBytes);
		try {
			// Only this class and HashMap may be resolved; any other class in the stream fails
			// with InvalidClassException, which lands in the catch below and yields null.
			ObjectInputStream ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals(FileRenderSpecification.class.getName())
							&& !name.equals(HashMap.class.getName())) {
						throw new InvalidClassException(name, "Unexpected class in render specification");
					}
					return super.resolveClass(desc);
				}
			};
			FileRenderSpecification result = (FileRenderSpecification) ois.readObject();
			result.setInputFile(inputFile);
			return result;
		} catch (Exception e) {
			// IGNORE
		} 
		return null;
		
	}
}
