/*
 * Gives implementers one point of access to the photo and sets DAOs.
 */
package fi.bralanor.commons.eflib;

import fi.bralanor.commons.dao.IPhotoDao;
import fi.bralanor.commons.dao.ISetsDao;

public interface DaoSupport {

    public IPhotoDao getPhotoDao();
    public ISetsDao getSetsDao();
}
