/*
 * Reads camera metadata from an image file and flattens it into an ExifInfo. load() parses the
 * file first as JPEG and, if that fails, as TIFF, and keeps the result in the metadata field.
 * getExifInfo() needs that field set, pulls values from the IFD0, SubIFD and GPS directories, and
 * then calls getLens(). getLens() looks for a lens name in a maker-specific directory chosen by
 * the camera make, and falls back to the standard EXIF lens tags.
 */
package fi.bralanor.commons.metadata;

import android.util.Log;

import com.drew.imaging.ImageProcessingException;
import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.imaging.jpeg.JpegSegmentMetadataReader;
import com.drew.imaging.tiff.TiffMetadataReader;
import com.drew.imaging.tiff.TiffProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifReader;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.exif.makernotes.CanonMakernoteDirectory;
import com.drew.metadata.exif.makernotes.NikonType2MakernoteDirectory;
import com.drew.metadata.exif.makernotes.SonyType1MakernoteDirectory;
import com.drew.metadata.iptc.IptcReader;
import com.drew.metadata.jpeg.JpegReader;

import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.ExifInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

/**
 * Holds the Metadata from the last successful load(), so a fresh instance must be loaded before
 * getExifInfo() is called.
 */
public class MetadataExtract {
	public static final String TAG = "MetadataExtract";
	/**
	 * Reads the Sony maker-note lens ID and turns it into a name through SonyLensType, returning
	 * null if the directory or tag is absent or the ID is unknown.
	 */
	private static String getSonyLens(Metadata metadata) {
		String lensName = null;
		
		SonyType1MakernoteDirectory sonyDir = metadata.getFirstDirectoryOfType(SonyType1MakernoteDirectory.class);
		if (sonyDir != null) {
			Rational lensTag = sonyDir.getRational(SonyType1MakernoteDirectory.TAG_LENS_ID);
			if (lensTag != null) {
				long num = lensTag.getNumerator();
				long denom = lensTag.getDenominator();
				// The numerator and denominator are joined as the integer and fraction parts of a
				// float, so 2/1 becomes "2.1", which parses to 2.1f; this float is the key for the
				// lookup table.
				float type = Float.parseFloat(num + "." + denom);
				lensName = SonyLensType.getLens(type);
				String lensid = "" + num + " " + denom;
			}
		}
		return lensName;
	}

	/**
	 * Reads the Canon camera-settings lens type and encodes it the same way as the Sony ID before
	 * looking it up in CanonLensType.
	 */
	private static String getCanonLens(Metadata metadata) {
		String lensName = null;
		CanonMakernoteDirectory canonDir = metadata.getFirstDirectoryOfType(CanonMakernoteDirectory.class);
		if (canonDir != null) {
			Rational r = canonDir.getRational(CanonMakernoteDirectory.CameraSettings.TAG_LENS_TYPE);
			if (r != null) {
				long num = r.getNumerator();
				long denom = r.getDenominator();
				float lensType = Float.parseFloat(num + "." + denom);
				String lensid = "" + num + " " + denom;
				lensName = CanonLensType.getLens(lensType);
				if (lensName != null) {
					String str = "Found lens; " + lensName;
				}
			}
		}
		return null;
	}

	/**
	 * Takes the Nikon lens description and appends the lens type description after a space.
	 */
	private static String getNikonLens(Metadata metadata) {

		String lensName = null;

		NikonType2MakernoteDirectory nikonDir = metadata.getFirstDirectoryOfType(NikonType2MakernoteDirectory.class);
		if (nikonDir != null) {
			lensName = nikonDir.getDescription(NikonType2MakernoteDirectory.TAG_LENS);
			String lensType = nikonDir.getDescription(NikonType2MakernoteDirectory.TAG_LENS_TYPE);
			if (lensName != null) {
				// If the lens type is missing, the name keeps a trailing space, because only the
				// text after the space becomes empty.
				lensName += " " + (lensType != null ? lensType : "");
			}
		}
		return lensName;
	}

	/**
	 * Builds a lens name from the standard SubIFD lens tags and returns null when none of them
	 * yields text.
	 */
	private static String getGenericLens(Metadata metadata) {
		String lensName = null;

		ExifSubIFDDirectory d1Dir = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
		if (d1Dir != null) {
			Rational[] r = d1Dir.getRationalArray(ExifSubIFDDirectory.TAG_LENS_SPECIFICATION); // 42034-0xa432-LensSpecification
			String lens2 = d1Dir.getString(ExifSubIFDDirectory.TAG_LENS); // fallback lens name
			String lensMake = d1Dir.getString(ExifSubIFDDirectory.TAG_LENS_MAKE);
			String lensModel = d1Dir.getString(ExifSubIFDDirectory.TAG_LENS_MODEL);

			String lens3 = "";
			// Make and model are both used unless the model already holds the make: make "Canon"
			// with model "Canon EF 50mm" gives "Canon EF 50mm", while make "Sigma" with model
			// "24mm" gives "Sigma 24mm".
			if (lensMake != null && lensModel != null) {
				if (lensModel.indexOf(lensMake) != -1)
					lens3 = lensModel;
				else
					lens3 = lensMake + " " + lensModel;
			} else if (lensMake != null) {
				lens3 = lensMake;
			} else if (lensModel != null) {
				lens3 = lensModel;
			} else if (lens2 != null) {
				// TAG_LENS is used only when neither LensMake nor LensModel is present.
				lens3 = lens2;
			}
			// An empty result leaves lensName null, so callers see null rather than "".
			if (lens3.length() > 0)
				lensName = lens3;
			if (lensName != null) {
				String str = "lens=" + lensName;
			}
		}

		return lensName;
	}
	
	
	/**
	 * Chooses a maker-specific lookup by a case-insensitive substring match on the make and falls
	 * back to the generic tags when that lookup gives null; used only by main().
	 */
	private static void printLensInfo(String make, Metadata metadata) {
		String lensName = null;

		if (make.toLowerCase().indexOf("sony") != -1) {
			lensName = getSonyLens(metadata);
		} else if (make.toLowerCase().indexOf("canon") != -1) {
			lensName = getCanonLens(metadata);
		} else if (make.toLowerCase().indexOf("nikon") != -1) {
			lensName = getNikonLens(metadata);
		}
		if (lensName == null) {
			lensName = getGenericLens(metadata);
		}
	}
	
	/**
	 * Unlike printLensInfo, handles a null make by going straight to the generic tags, and has no
	 * Nikon branch, so Nikon makes also end in the generic lookup.
	 */
	public String getLens(String make) {
		String lensName = null;

		if(make == null) {
			lensName = getGenericLens(metadata);
		} else {
			String makeL = make.toLowerCase();
			if (makeL.indexOf("sony") != -1) {
				lensName = getSonyLens(metadata);
			} else if (makeL.indexOf("canon") != -1) {
				lensName = getCanonLens(metadata);
			}
			if (lensName == null) {
				lensName = getGenericLens(metadata);
			}
		}
		return lensName;
	}
	
	/**
	 * Null until load() succeeds; getExifInfo() checks it before reading.
	 */
	Metadata metadata;
	
	/**
	 * Returns true once either parser has filled metadata; on failure metadata keeps its previous
	 * value.
	 */
	public boolean load(AndroidFile mediaFile) {
		// The JpegReader, ExifReader and IptcReader handle the SOF, EXIF and IPTC segments
		// respectively; other JPEG segments are not parsed.
		Iterable<JpegSegmentMetadataReader> readers = Arrays.asList(new JpegSegmentMetadataReader[] { new JpegReader(), new ExifReader(), new IptcReader() });
		InputStream in = null;
		boolean rc = false;
		try {
			String msg = "Loading jpeg: " + mediaFile.getName();
			in = mediaFile.openInputStream();
			metadata = JpegMetadataReader.readMetadata(in, readers);
			Log.i(TAG, "loaded jpeg exif");
			print(metadata);
			rc = true;
		} catch (JpegProcessingException e) {
			Log.e(TAG, "Jpeg processing exception: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "Unable to open file: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try { in.close(); } catch(Exception ignored) {}
			in = null;
		}

		// The TIFF attempt opens a new stream because the JPEG attempt has already consumed and
		// closed the first one.
		if(!rc) {
			try {
				String msg = "Loading tiff: " + mediaFile.getName();
				in = mediaFile.openInputStream();
				metadata = TiffMetadataReader.readMetadata(in);
				Log.i(TAG, "loaded tiff exif");
				print(metadata);
				rc = true;
			} catch (IOException e) {
				Log.e(TAG, "No tiff exif: " + e.getMessage());
			} catch (TiffProcessingException e) {
				Log.e(TAG, "No tiff exif: " + e.getMessage());
			} finally {
				try { in.close(); } catch(Exception ignored) {}
			}
		}
		
		return rc;
	}

	public String getFlash(Integer flash) {
		return null;
	}

	/**
	 * Fills each ExifInfo field only when its tag is present, so absent tags leave the ExifInfo
	 * defaults in place.
	 */
	public ExifInfo getExifInfo() {
		if(metadata == null) {
			throw new IllegalStateException("Media file must be loaded");
		}
		
		String if0Date = null; 
		Date if0DateD = null;
		
		ExifInfo exif = new ExifInfo();
		
		ExifIFD0Directory exifIfd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
		if (exifIfd0 != null) {
			exif.setMake(exifIfd0.getString(ExifIFD0Directory.TAG_MAKE));
			exif.setModel(exifIfd0.getString(ExifIFD0Directory.TAG_MODEL));
			if0Date = exifIfd0.getString(ExifIFD0Directory.TAG_DATETIME);
			// The IFD0 DateTime is kept as both text and Date, so it can stand in later when the
			// SubIFD has no DateTimeOriginal.
			if0DateD = exifIfd0.getDate(ExifIFD0Directory.TAG_DATETIME);
			Integer orientation = exifIfd0.getInteger(ExifIFD0Directory.TAG_ORIENTATION);
			if(orientation != null) {
				exif.setOrientation(orientation.shortValue());
			}
			Integer w = exifIfd0.getInteger(ExifIFD0Directory.TAG_IMAGE_WIDTH);
			Integer h = exifIfd0.getInteger(ExifIFD0Directory.TAG_IMAGE_HEIGHT);
			if(w != null && h != null) {
				// Only the low 16 bits of each value are kept, so 4000 stays 4000.
				exif.setImageWidth(w & 0xFFFF);
				exif.setImageLength(h & 0xFFFF);
			}
		}
		
		ExifSubIFDDirectory exifDir = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
		if (exifDir != null) {
			// DateTimeOriginal is preferred; the IFD0 date is used only when the SubIFD lacks it,
			// and it is stored as epoch milliseconds.
			Date date = exifDir.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
			if (date != null) {
				exif.setDate(date.getTime());
			} else if(if0DateD != null) {
				exif.setDate(if0DateD.getTime());
			}
			
			String dto = exifDir.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
			if(dto != null) {
				exif.setDateTimeOriginal(dto);
			} else if(if0Date != null) {
				exif.setDateTimeOriginal(if0Date);
			}
			
			// The SubIFD dimensions are read only when the IFD0 did not supply both width and
			// height.
			if(exif.getImageWidth() == null || exif.getImageLength() == null) {
				Integer width = exifDir.getInteger(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH);
				if(width != null) {
					exif.setImageWidth(width & 0xFFFF);
				}
				Integer height = exifDir.getInteger(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT);
				if(height != null) {
					exif.setImageLength(height & 0xFFFF);
				}
			}

			exif.setFlash(exifDir.getDescription(ExifSubIFDDirectory.TAG_FLASH));
			
			Rational r = exifDir.getRational(ExifSubIFDDirectory.TAG_FOCAL_LENGTH);
			if (r != null) {
				exif.setFocalLength(r.doubleValue());
			}

			r = exifDir.getRational(ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH);
			// A zero or negative 35mm-equivalent value is skipped, and the value is rounded to two
			// decimals.
			if (r != null && r.doubleValue() > 0) {
				exif.setFocalLength35mm(Math.round(r.doubleValue()*100)/100.0);
			}

			r = exifDir.getRational(ExifSubIFDDirectory.TAG_APERTURE);
			Rational r2 = exifDir.getRational(ExifSubIFDDirectory.TAG_FNUMBER);
			// FNumber takes precedence over the APEX aperture value, and either is stored as text
			// with two decimals, so 2.8284 gives "2.83".
			if(r2 != null) {
				exif.setAperture(""+Math.round(r2.doubleValue()*100)/100.0);
			} else if(r != null) {
				exif.setAperture(""+Math.round(r.doubleValue()*100)/100.0);
			}
			
			r = exifDir.getRational(ExifSubIFDDirectory.TAG_SHUTTER_SPEED);
			if(r != null) {
				// Rounds to three decimals, so an APEX value of 6.643856 is stored as 6.644.
				exif.setShutterSpeedValue(Math.round(r.doubleValue()*1000)/1000.0);
			}
			// The library description gives readable text alongside the numeric value stored
			// above.
			if(exifDir.containsTag(ExifSubIFDDirectory.TAG_SHUTTER_SPEED)) {
				exif.setShutterSpeed(exifDir.getDescription(ExifSubIFDDirectory.TAG_SHUTTER_SPEED));
			}
			if(exifDir.containsTag(ExifSubIFDDirectory.TAG_EXPOSURE_TIME)) {
				exif.setExposureTime(exifDir.getString(ExifSubIFDDirectory.TAG_EXPOSURE_TIME));
			}
			exif.setIsoValue(exifDir.getInteger(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT));
			exif.setIso(exifDir.getString(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT));

			if(exifDir.containsTag(ExifSubIFDDirectory.TAG_WHITE_BALANCE)) {
				exif.setWhiteBalance(exifDir.getDescription(ExifSubIFDDirectory.TAG_WHITE_BALANCE));
			}
			if(exifDir.containsTag(ExifSubIFDDirectory.TAG_EXPOSURE_MODE)) {
				exif.setExposureMode(exifDir.getDescription(ExifSubIFDDirectory.TAG_EXPOSURE_MODE));
			}
			if(exifDir.containsTag(ExifSubIFDDirectory.TAG_EXPOSURE_PROGRAM)) {
				exif.setExposureProgram(exifDir.getDescription(ExifSubIFDDirectory.TAG_EXPOSURE_PROGRAM));
			}
			if(exifDir.containsTag(ExifSubIFDDirectory.TAG_EXPOSURE_BIAS)) {
				r = exifDir.getRational(ExifSubIFDDirectory.TAG_EXPOSURE_BIAS);
				if(r != null) {
					exif.setExposureBias(Math.round(r.doubleValue()*100)/100.0);
				}
			}
		}
		
		// getGeoLocation() combines the GPS reference and coordinate tags into signed decimal
		// degrees, and yields null when they are missing.
		GpsDirectory gpsDir = metadata.getFirstDirectoryOfType(GpsDirectory.class);
		if (gpsDir != null) {
			GeoLocation geoLoc = gpsDir.getGeoLocation();
			if (geoLoc != null) {
				exif.setLat(geoLoc.getLatitude());
				exif.setLng(geoLoc.getLongitude());
			}
		}
		

		String make = exif.getMake();
		String model = exif.getModel();
		// With a null make the model is converted with "" + model, so a null model gives the text
		// "null"; otherwise the model is appended after a space when present.
		String camera = make == null ? "" + model : "" + make + (model != null ? " " + model : "");
	
		String lens = getLens(camera);
		if (lens != null) {
			exif.setLens(getLens(make));
		}
	
		return exif;
	}

	/**
	 * Standalone run that reads "canon3.jpg" from the working directory with only the EXIF and
	 * IPTC readers and runs the maker-specific lens lookup on it.
	 */
	public static void main(String[] args) {
		File file = new File("canon3.jpg");
		try {
			Iterable<JpegSegmentMetadataReader> readers = Arrays.asList(new JpegSegmentMetadataReader[] { new ExifReader(), new IptcReader() });
			Metadata metadata = JpegMetadataReader.readMetadata(file, readers);
			print(metadata);

			ExifIFD0Directory exifIfd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
			String make = exifIfd0.getString(ExifIFD0Directory.TAG_MAKE);
			String model = exifIfd0.getString(ExifIFD0Directory.TAG_MODEL);
			// the model often already contains the make
			String camera = "" + (model.indexOf(make) == -1 ? "" + make + " " + model : model);
			String str = "camera: " + camera;
			// printLensInfo lowercases the make, so it is called only when the make is non-null.
			if (make != null)
				printLensInfo(make, metadata);
		} catch (ImageProcessingException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Walks every directory, turning each tag and each recorded parse error into a string.
	 */
	private static void print(Metadata metadata) {
		// iterate through metadata directories
		for (Directory directory : metadata.getDirectories()) {
			for (Tag tag : directory.getTags()) {
				String str = tag.toString();
			}

			if (directory.hasErrors()) {
				for (String error : directory.getErrors()) {
					String str = "ERROR: " + error;
				}
			}
		}
	}
}
