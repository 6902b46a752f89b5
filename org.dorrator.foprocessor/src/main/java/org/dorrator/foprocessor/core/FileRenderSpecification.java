/*
 * Holds one render job: the input workspace file, the output path, the output MIME type and a map
 * of extra properties. A job can be turned into a Base64 string and back. toString Java-serializes
 * the object through writeExternal and encodes the bytes with the package's Base64 helper.
 * fromString decodes and deserializes through readExternal, then attaches the input file, which is
 * never written to the stream. Both methods return null instead of throwing when encoding or
 * decoding fails.
 */
package org.dorrator.foprocessor.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FileRenderSpecification implements Externalizable {

	/**
	 * Not part of the serialized form; fromString sets it again from its argument.
	 */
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

	public void setOutputPath(IPath outputPath) {
		this.outputPath = outputPath;
	}

	/**
	 * Swaps the extension of the input's file-system location, e.g. a location ending in doc.fo
	 * with "pdf" gives doc.pdf.
	 */
	public static IPath computeOutputFile(IFile inputFile, String extension) {
		return inputFile.getLocation().removeFileExtension().addFileExtension(extension);
	}

	/**
	 * readExternal reads these three values back in this same order, so the order here and there
	 * must stay in step. outputPath and mimeType must be non-null by this point.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(outputPath.toPortableString());
		out.writeUTF(mimeType);
		out.writeObject(properties);
	}

	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		outputPath = Path.fromPortableString(in.readUTF());
		mimeType = in.readUTF();
		properties = (Map<String, Serializable>) in.readObject();
	}
	
	/**
	 * Returns null if an IOException occurs while writing.
	 */
	public static String toString(FileRenderSpecification spec) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(spec);
			oos.close();
			return Base64.byteArrayToBase64(bos.toByteArray());
			
		} catch (IOException e) {
			return null;
		}		
	}
	
	/**
	 * A null spec gives null. Any failure during decoding or reading also gives null, including a
	 * wrong type or a rejected class.
	 */
	public static FileRenderSpecification fromString(IFile inputFile, String spec) {
		if (spec == null) return null;
		try {
			byte[] specBytes = Base64.base64ToByteArray(spec);
			ByteArrayInputStream bis = new ByteArrayInputStream(specBytes);
			ObjectInputStream ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Only this class and HashMap may appear as class descriptors in the stream.
					// Any other name raises InvalidClassException, which ends as a null result.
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
			return null;
		}
		
	}
}
