// Stand-in for the host platform's file-service factory: attachments are files under a folder in the system temp directory.
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENTS = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
