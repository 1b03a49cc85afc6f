/*
 * Queues video files for writing to and reading from storage volumes, staging writes in a "limbo"
 * folder and delivering reads to a "view" folder. initVideoServerFolder fills the static folder
 * and host fields from system properties, and the other methods resolve their paths against them,
 * so it has to run first. startSaveToTape picks a volume with findVideoStorage, records a WRITE
 * operation and passes it to restoreTask. restoreTask turns an operation into a TapeTask on
 * TapeRunner.taskList or into a scheduled network copy, and download does the same for READ
 * operations. Storage paths come from getDescriptionFilePath, which combines the card date, the
 * transliterated registration number and a cleaned file name stamped with the file id.
 */
package com.talrabex.video;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fleetradar.Global;
import com.fleetradar.ann_util.AnnClassHolder;
import com.fleetradar.ann_util.AnnotatedHelper;
import com.fleetradar.annotation.json.LongEdDeserializer;
import com.fleetradar.db_utils.MConnectionMgr;
import com.fleetradar.db_utils.QTransactionManager;
import com.fleetradar.db_utils.SqlParamBuilder;
import com.fleetradar.event.exceptions.ThrowableMessage;
import com.fleetradar.utils.StrUtils;
import com.talrabex.video.db.ProvidingVideo;
import com.talrabex.video.db.VA_OperationStatus;
import com.talrabex.video.db.VA_OperationType;
import com.talrabex.video.db.VideoArchiveLog;
import com.talrabex.video.db.VideoArchiveOperation;
import com.talrabex.video.db.VideoCard;
import com.talrabex.video.db.VideoFile;
import com.talrabex.video.db.VideoStorage;
import com.talrabex.video.queue.FileCopyRunner;
import com.talrabex.video.queue.TapeRunner;
import com.talrabex.video.queue.TapeTask;
import com.talrabex.video.queue.TapeWorkRunner;
import com.talrabex.video.worker.NewServerRunner;
import com.talrabex.video.worker.VideoWorkerMain;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance state: every field and used method is static, so the configuration is shared by
 * all callers in the JVM.
 */
public class VideoStorageHolder
{
    /**
     * Messages from this class appear under TapeWorkRunner's logger name.
     */
    private static final Logger    log = LoggerFactory.getLogger(TapeWorkRunner.class);
    /**
     * Property keys read by initVideoServerFolder; VS_LOAD and VS_VIEW are public so other code
     * can name the same keys.
     */
    private static final String   VS_LTFS = "vs.ltfs";
    private static final String   VS_LIMBO = "vs.limbo";
    public static final String   VS_LOAD = "vs.load";
    public static final String   VS_VIEW = "vs.view";
    private static final String   VS_HOST = "vs.host";
    private static final String   VS_PORT = "vs.host.port";
    
    public static String   vsViewText;
    /**
     * Root of uploaded source files. startSaveToTape moves a source file under this root into
     * limbo, and getFullPath resolves relative folders against it.
     */
    public static File     vsLoad = null;
    public static File     vsLtfs = null;
    /**
     * Staging folder; a file waiting to be written sits here at the same relative path it will
     * have on the storage.
     */
    public static File     vsLimbo = null;
    /**
     * Destination of READ operations; getVideoStreams and delViewVideoFiles look for "_dash"
     * folders next to files here.
     */
    public static File     vsView = null;
    public static String   vsHost = null;
    /**
     * Used as the fallback value passed to Global.parseInt when vs.host.port is absent.
     */
    public static int      vsPort = 1111;
    
    public static String   vsFileMode = null;
    public static String   vsFileModeCmd = null;
    
    public static int      vsCntDrv = 2;
    public static int      vsConvThread = 2;
    
    /**
     * Byte count parsed from vs.userquota by LongEdDeserializer.toBytes; the default text "0"
     * leaves it at whatever that method returns for zero.
     */
    public static long     userQuota = 0;
    
    /**
     * Returns right after a missing or empty vs.load, so in that case the other folders, host,
     * port, mode and quota keep their previous values. vsHost defaults to "localhost" and
     * vsFileModeCmd to "infoLtfs.bat" only when vs.load is present.
     */
    public static void initVideoServerFolder(Properties sysProps) {
        vsLoad = getPropFile(sysProps, VS_LOAD);
        if (vsLoad == null) return;
        vsLtfs = getPropFile(sysProps, VS_LTFS);
        vsLimbo= getPropFile(sysProps, VS_LIMBO);
        vsView = getPropFile(sysProps, VS_VIEW);
        vsHost = sysProps.getProperty(VS_HOST, "localhost");
        vsPort = Global.parseInt(sysProps.getProperty(VS_PORT), 1111);
        vsFileMode = sysProps.getProperty("vs.fileMode");
        vsFileModeCmd = sysProps.getProperty("vs.cmd.info", "infoLtfs.bat");
        userQuota = LongEdDeserializer.toBytes(sysProps.getProperty("vs.userquota", "0"));
    }
    
    /**
     * Gives null for an absent or empty property. Otherwise it builds a File from the text as
     * written, without checking that the path exists.
     */
    private static File getPropFile(Properties sysProps, String name) {
        String val = sysProps.getProperty(name);
        if (val == null || val.isEmpty()) return null;
        return new File(val);
    }
    
    
    /**
     * Boolean order puts false before true, so volumes that have a lastWrite come first, oldest
     * lastWrite first, with volumes never written to last and ties broken by storage name.
     * Example: A with no lastWrite, B written two days ago and C written yesterday sort as B, C,
     * A.
     */
    private static final Comparator<VideoStorage> compareByDateAndCartridge = (VideoStorage lhs, VideoStorage rhs) -> new CompareToBuilder()
            .append(lhs.lastWrite == null, rhs.lastWrite == null)
            .append(lhs.lastWrite, rhs.lastWrite)
            .append(lhs.storage, rhs.storage)
            .toComparison();

    /**
     * Reads every storage row on each call, drops locked and cartridge-archive volumes, and
     * returns the first volume in comparator order whose freeSpace is strictly greater than
     * reservedSize. Returns null when none qualifies, so a volume with exactly 100 free bytes is
     * not chosen for a 100-byte file. The class lock is shared with startSaveToTape, which calls
     * this while already holding it.
     */
    public static synchronized VideoStorage findVideoStorage(long reservedSize) throws Exception {
        AnnotatedHelper<VideoStorage> ahVS = AnnClassHolder.getAnnClass(VideoStorage.class);
        List<VideoStorage> list = ahVS.selectRecords(MConnectionMgr.getDataSourceMain());
        ArrayList<VideoStorage> storagesList = list.stream()
                .filter(videoStorage -> !videoStorage.isLock)
                .filter(videoStorage -> !videoStorage.isCartridgeArchive)
                .sorted(compareByDateAndCartridge)
                .collect(Collectors.toCollection(ArrayList::new));
        for(VideoStorage vs : storagesList) {
            if(!vs.isLock) {
                if(vs.freeSpace > reservedSize)
                    return vs;
            }
        }
        return null;
    }

    /**
     * Deletes the file, then removes each parent directory that is left empty, walking upward
     * until rootDir, which is never deleted. Returns true when neither the file nor its parent
     * exists, and otherwise the result of the file delete. File.equals compares pathnames, so
     * rootDir has to be written in the same form as the file's ancestors or the walk continues
     * past it.
     */
    public static boolean cleanupFile(File file, File rootDir) {
        File parent = file.getParentFile();
        if (!file.exists() && !parent.exists())
        {
            return true;
        }
        boolean res = file.delete();
        if (res)
        {
            while (parent != null && !parent.equals(rootDir))
            {
                String[] list = parent.list();
                // Stops at the first parent that still has entries, or whose listing fails and
                // gives null, keeping it and everything above it.
                if (list == null || list.length > 0)
                {
                    return res;
                }
                // A failed directory delete is ignored and the walk continues to the next parent.
                FileUtils.deleteQuietly(parent);
                parent = parent.getParentFile();
            }
        }
        return res;
    }
    
    
    
    /**
     * Stamps loadingDate and userId, then creates a WRITE operation for each file of the providing
     * video not yet on a storage. A missing source file gets an ERROR operation and the loop goes
     * on. No storage with room throws and ends the call, with earlier files already queued. The
     * result is the errors joined by ".\n" and the started paths joined by ",". Calls run one at a
     * time, so each reads the storages' free space after the one before it has committed.
     */
    public static synchronized Pair<String, String> startSaveToTape(int providingVideoId, Date startDate, final int userId) throws Exception {
        DataSource ds = MConnectionMgr.getDataSourceMain();
        
        AnnotatedHelper<ProvidingVideo> ahProvidingVideo = AnnClassHolder.getAnnClass(ProvidingVideo.class);
        ProvidingVideo providingVideo = ahProvidingVideo.selectRecordDeep(ds, new SqlParamBuilder("id", providingVideoId));
        Date now = new Date();
        // Throws before anything is saved when no providing video has this id.
        Objects.requireNonNull(providingVideo);
        providingVideo.loadingDate = Global.formatDateTimeS(now);
        providingVideo.userId = userId;
        // Only the two stamped columns are written back.
        ahProvidingVideo.save(ds, providingVideo, userId, new String[]{"loadingDate", "userId"});
        
        AnnotatedHelper<VideoFile> ahFile = AnnClassHolder.getAnnClass(VideoFile.class);
        AnnotatedHelper<VideoArchiveOperation> ahVAO = AnnClassHolder.getAnnClass(VideoArchiveOperation.class);
        AnnotatedHelper<VideoStorage> annVS = AnnClassHolder.getAnnClass(VideoStorage.class);
        AnnotatedHelper<VideoCard> ahVC = AnnClassHolder.getAnnClass(VideoCard.class);
        // storageId 0 selects files not yet placed on any volume. The id ordering sets the order
        // in which files claim free space and enter the tape queue.
        List<VideoFile> list = new ArrayList<>(ahFile.selectRecords(ds, 
                new SqlParamBuilder("providingVideoId", providingVideoId)
                .and("storageId", 0)
                .orderBy("id"), null));
        // Отсечем те файлы, которые уже есть операции
        for(Iterator<VideoFile> iterator  = list.iterator(); iterator.hasNext(); ) {
            // Any existing operation, whatever its type or status, excludes the file. This
            // includes an ERROR operation left by an earlier call, so repeated calls do not create
            // duplicates.
            if( !ahVAO.selectRecords(ds, new SqlParamBuilder("videoFileId", iterator.next().id), null).isEmpty() )
                iterator.remove();
        }
        
        
        // Cards are sorted by dateBegin, so findVideoCard's fallback is the earliest card.
        List<VideoCard> listVC = ahVC.selectRecords(ds, 
                new SqlParamBuilder("providingVideoId", providingVideoId)
                .orderBy("dateBegin", SqlParamBuilder.Order.ASC), null);
        
        StringJoiner resTextError = new StringJoiner(".\n");
        StringJoiner resTextFile = new StringJoiner(",");
        for(VideoFile vFile : list) {
            String impFileName = vFile.video;
            File imp = new File(impFileName);
            File pathToWrite = getDescriptionFilePath(providingVideo, listVC, vFile); 
            // Relative storage path placed under the limbo folder; the same relative path is later
            // used on the volume.
            File limboFile = FileUtils.getFile(vsLimbo, pathToWrite.getPath());
            
            if(!imp.exists()) {
                String msg = "Отсутствует исходный файл: " + imp.getAbsolutePath(); 
                resTextError.add(msg);
                
                VideoArchiveOperation vao = new VideoArchiveOperation();
                vao.videoFileId = vFile.id;
                vao.type = VA_OperationType.WRITE;
                vao.status = VA_OperationStatus.ERROR;
                vao.userId = userId;
                vao.fullPath = impFileName;
                vao.operDate = startDate;
                vao.setMsg(msg);
                // The ERROR record carries no selected storage, and restoreTask returns 0 for it
                // without doing anything.
                ahVAO.createRecord(ds, vao, userId, true);
            } else {
                long sizeVideo = imp.length();
                VideoStorage vStorage = findVideoStorage(sizeVideo);
                if(vStorage == null)
                    throw new ThrowableMessage("Нет свободного ресурса с требуемым объемом: " + FileUtils.byteCountToDisplaySize(sizeVideo));
                
                UserTransaction ut = QTransactionManager.getOrCreateUserTransaction();
                try {
                    ut.begin();
                    VideoArchiveOperation vao = new VideoArchiveOperation();
                    vao.videoFileId = vFile.id;
                    vao.type = VA_OperationType.WRITE;
                    // Path.startsWith compares whole path elements, so "/load2/x" is not under
                    // "/load". Files under the load root are moved into limbo now and start as
                    // NEW. Files anywhere else stay in place as DOWNLOAD, for FileCopyRunner to
                    // copy later.
                    if(imp.toPath().startsWith(vsLoad.toPath())) {
                        vao.status = VA_OperationStatus.NEW;
                        // FileUtils.moveFile refuses an existing destination, so a stale limbo
                        // copy is deleted first. Otherwise the parent folders are created.
                        if(!limboFile.exists())
                            FileUtils.forceMkdirParent(limboFile);
                        else FileUtils.deleteQuietly(limboFile);
                        FileUtils.moveFile(imp, limboFile);
                    } else {
                        vao.status = VA_OperationStatus.DOWNLOAD;
                    }
                    vao.userId = userId;
                    vao.fullPath = impFileName;
                    vao.operDate = startDate;
                    vao.selectedStorageId = vStorage.id;
                    vao.msg = "";
                    ahVAO.createRecord(ds, vao, userId, true);
                    // An id of -1 from createRecord is read as a failed insert and reported in the
                    // error text.
                    if(vao.id == -1){
                        String msg = "Ошибка при создании в базе операции записи файла. Файл: " + impFileName;
                        resTextError.add(msg);
                    }
                    // The extended record carries providingVideoId, the limbo path and the volume
                    // name, which restoreTask uses to build the task.
                    VideoArchiveOperationExt vaoExt = new VideoArchiveOperationExt(vao);
                    vaoExt.providingVideoId = providingVideoId;
                    vaoExt.videoFile = limboFile.getPath();
                    vaoExt.storage = vStorage.storage;
                    
                    // Чтобы следующую запись высчитать 
                    vStorage.freeSpace -= sizeVideo;
                    vStorage.usedSpace += sizeVideo;
                    // Example: freeSpace 500 GB and a 200 GB file leave 300 GB, and the next
                    // iteration's findVideoStorage reads that value back from the same row.
                    annVS.updateRecord(ds, vStorage, userId);
                    
                    ut.commit();
                    // The tape task is queued only once the operation is committed.
                    restoreTask(vaoExt);
                    resTextFile.add(impFileName);
                    log.info("Запуск операции по записи видео [{}]", impFileName);
                } catch (Exception e)
                {
                    ut.rollback();
                    // The rollback does not undo the move into limbo: the file goes back for a retry.
                    if(!imp.exists() && limboFile.exists())
                        FileUtils.moveFile(limboFile, imp);
                    // Rethrowing stops the loop; files handled before this one keep their
                    // committed operations and queued tasks.
                    throw e;
                }
            }
        }
        // Reached only when every file was handled without an exception.
        TapeRunner.checkAndRunThreadDrv(); 
        
        // Left holds the error messages and right the started source paths; each is an empty
        // string when nothing was added.
        return new ImmutablePair<>(resTextError.toString(), resTextFile.toString());
    }

    /**
     * Uses the card whose range contains the file, else the first card, else the file's own
     * dateBegin. Each path element is escaped. Example: regNum "А123ВС" and file "cam.mp4" with id
     * 42 give vf/<year>/A123BC/<yyyyMMdd>/cam~42.mp4, with the date parts formatted from that
     * date. A null regNum fails inside cyr2lat.
     */
    public static File getDescriptionFilePath(ProvidingVideo providingVideo, final List<VideoCard> listVC, VideoFile vFile) {
        VideoCard vCard = findVideoCard(listVC, vFile);
        Date dateWork = vCard != null ? vCard.dateBegin : vFile.dateBegin;
        String dateStr = Global.getDateTZFormatter("yyyyMMdd").format(dateWork);
        String fileName = FilenameUtils.getName(vFile.video);
        String fileNameId = clearAndStampIdFileName(fileName, vFile.id);
        return getFileEscaped("vf", Global.formatYear(dateWork),
                cyr2lat(providingVideo.regNum), dateStr, fileNameId);
    }

    /**
     * Returns 0 when the operation is final or is moved to ERROR here, and 1 otherwise. PROCESS
     * and DOWNLOAD_PROCESS are set back to NEW and DOWNLOAD, so interrupted work runs again from
     * its start.
     */
    public static int restoreTask(VideoArchiveOperationExt vao) throws Exception {
        DataSource ds = MConnectionMgr.getDataSourceMain();
        
        AnnotatedHelper<ProvidingVideo> ahProvidingVideo = AnnClassHolder.getAnnClass(ProvidingVideo.class);
        AnnotatedHelper<VideoStorage> annVS = AnnClassHolder.getAnnClass(VideoStorage.class);
        AnnotatedHelper<VideoFile> ahFile = AnnClassHolder.getAnnClass(VideoFile.class);
        AnnotatedHelper<VideoArchiveOperation> annVAO = AnnClassHolder.getAnnClass(VideoArchiveOperation.class);
        AnnotatedHelper<VideoCard> ahVC = AnnClassHolder.getAnnClass(VideoCard.class);
        // ERROR and COMPLETE are end states; nothing is queued or changed for them.
        if(vao.status == VA_OperationStatus.ERROR || vao.status == VA_OperationStatus.COMPLETE)
            return 0;
        if(vao.status == VA_OperationStatus.PROCESS) {
            vao.status = VA_OperationStatus.NEW;
        }
        if(vao.status == VA_OperationStatus.DOWNLOAD_PROCESS) {
            vao.status = VA_OperationStatus.DOWNLOAD;
        }
        if(vao.videoFile == null) {
            String errorText = "Отсутствует файл для операции id:" + vao.id + ". Переводим в ошибку.";
            vao.status = VA_OperationStatus.ERROR;
            vao.setMsg(errorText);
            annVAO.updateRecord(ds, vao, vao.userId, new String[]{"status", "msg"});
            log.error(errorText);
            return 0;
        }
        // Only WRITE needs a selected volume; READ takes its volume from the file's storageId
        // further down.
        if(vao.selectedStorageId == 0 && vao.type == VA_OperationType.WRITE) {
            String errorText = "Отсутствует выбранное хранилище для операции id:" + vao.id + ". Переводим в ошибку.";
            vao.status = VA_OperationStatus.ERROR;
            vao.setMsg(errorText);
            annVAO.updateRecord(ds, vao, vao.userId, new String[]{"status", "msg"});
            log.error(errorText);
            return 0;
        }
        
        VideoFile vFile = ahFile.selectRecord(ds, new SqlParamBuilder("id", vao.videoFileId));
        
        String workPath;
        String canonicalPath = vao.videoFile;
        // A plain string prefix test on the stored path, unlike the Path comparison in
        // startSaveToTape.
        boolean isLimboPath = canonicalPath.startsWith(vsLimbo.getPath());
        // Without a limbo path the location is rebuilt from the providing video and its cards in
        // the same way startSaveToTape does, so both arrive at the same relative path.
        if(!isLimboPath) {
            List<VideoCard> listVC = ahVC.selectRecords(ds, 
                    new SqlParamBuilder("providingVideoId", vao.providingVideoId)
                    .orderBy("dateBegin", SqlParamBuilder.Order.ASC), null);
            
            ProvidingVideo providingVideo = ahProvidingVideo.selectRecordDeep(ds, 
                    new SqlParamBuilder("id", vao.providingVideoId));
            
            File pathToWrite = getDescriptionFilePath(providingVideo, listVC, vFile);
            File limboFileLoc = FileUtils.getFile(vsLimbo, pathToWrite.getPath()); 
            
            // workPath is relative to limbo and is reused both for the limbo file and for the path
            // on the volume.
            workPath = Global.relative(vsLimbo, limboFileLoc);
        } else {
            workPath = Global.relative(vsLimbo, new File(canonicalPath));
        }
        
        
        final File limboFile;
        File wFile = FileUtils.getFile(vsLimbo, workPath);
        // An existing limbo copy wins, and a READ has no source to check: its file is on the
        // storage. Otherwise the file's original vFile.video location is checked. If that is
        // missing too, the operation goes to ERROR and 0 is returned.
        if(wFile.exists() || vao.type == VA_OperationType.READ) {
            limboFile = wFile;
        } else {
            // Смотрим оригинальное значение
            wFile = new File(vFile.video);
            if(!wFile.exists()) {
                vao.status = VA_OperationStatus.ERROR;
                vao.setMsg("Ошибка файла не существует:" + wFile.getPath());
                annVAO.updateRecord(ds, vao, vao.userId);
                return 0;
            }
            limboFile = FileUtils.getFile(vsLimbo, workPath);
            // A UNC source is copied over the network: the status is saved as DOWNLOAD with a
            // start-time message. A local source is moved into limbo and marked NEW on the object
            // that goes into the tape task.
            if(isNetFolder(vFile.video)) {
                vao.status = VA_OperationStatus.DOWNLOAD;
                vao.setMsg("Запуск заг. по сети :" + Global.formatDateTimeS(new Date()));
                annVAO.updateRecord(ds, vao, vao.userId, new String[]{"status", "msg"});
            } else {
                // Локальный файл переносим в limbo
                vao.status = VA_OperationStatus.NEW;
                FileUtils.forceMkdirParent(limboFile);
                FileUtils.moveFile(wFile, limboFile);
            }
        }
        if(vao.status == VA_OperationStatus.NEW) {
            if(vao.type == VA_OperationType.WRITE) {
                // The tape path is the volume name joined with workPath. When the record has no
                // storage name, fileTape stays unset on the task.
                TapeRunner.taskList.addTask(new TapeTask() {
                    {
                        taskId = vao.id;
                        tapeId = vao.storage;
                        if(tapeId != null)
                            fileTape = FileUtils.getFile(vao.storage, workPath);
                        fileDisk = limboFile;
                        command = "writeB";
                        vArchiveOperation = vao;
                        userID = vao.userId;
                    }
                });
            } else if(vao.type == VA_OperationType.READ) {
                // A READ needs its volume to be both registered and present; an archived cartridge
                // throws, and nothing is queued for it.
                VideoStorage vStorage = annVS.selectRecord(ds, new SqlParamBuilder("id", vFile.storageId));
                if(vStorage == null)
                    throw new ThrowableMessage("Носитель не найден в базе! storageId: " + vFile.storageId);
                if(vStorage.isCartridgeArchive)
                    throw new ThrowableMessage("Носители изъяты. Верните носители в систему и повторите действие! storage: " + vStorage.storage);
                final String tapeIdRead = vStorage.storage;
                // vao.videoFile is used as a path relative to both the view folder and the volume
                // root.
                final File viewFile = FileUtils.getFile(vsView, vao.videoFile);
                TapeRunner.taskList.addTask(new TapeTask() {
                    {
                        taskId = vao.id;
                        tapeId = tapeIdRead;
                        fileTape = FileUtils.getFile(tapeId, vao.videoFile);
                        fileDisk = viewFile;
                        command = "read";
                        vArchiveOperation = vao;
                        userID = vao.userId;
                    }
                });
            }
        } else if(vao.status == VA_OperationStatus.DOWNLOAD) {
            // Network copies go to a per-user executor rather than the tape queue.
            scheduleDownload(vao, limboFile, vao.userId);
        }
        TapeRunner.checkAndRunThreadDrv(); 
        // 1 is returned whenever this point is reached, even when the status matched neither NEW
        // nor DOWNLOAD and nothing was queued.
        return 1;
    }

    /**
     * The delay is operDate minus now, floored at zero. An operDate five minutes ahead gives
     * 300000 ms, and a past or missing operDate runs the copy at once.
     */
    public static void scheduleDownload(VideoArchiveOperationExt vao, File limboFile, final int userId) {
        FileCopyRunner fcr = new FileCopyRunner(vao, limboFile, userId);
        long deltaTime = 0;
        if(vao.operDate != null) {
            deltaTime = vao.operDate.getTime() - System.currentTimeMillis();
            if(deltaTime < 0) deltaTime = 0;
        }
        ScheduledExecutorService netService = VideoWorkerMain.getNetCopyService(userId);
        netService.schedule(fcr, deltaTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Files are handled in dateWrite order. A missing or archived volume throws and stops the
     * loop, while operations created for earlier files remain. Returns the volume paths of all
     * handled files joined by ",".
     */
    public static String download(List<Integer> videoIds, int userId) throws Exception {
        DataSource ds = MConnectionMgr.getDataSourceMain();
        
        AnnotatedHelper<VideoFile> ahFile = AnnClassHolder.getAnnClass(VideoFile.class);
        AnnotatedHelper<VideoArchiveOperation> ahVAO = AnnClassHolder.getAnnClass(VideoArchiveOperation.class);
        AnnotatedHelper<VideoStorage> annVS = AnnClassHolder.getAnnClass(VideoStorage.class);
        List<VideoFile> list = ahFile.selectRecords(ds, 
                new SqlParamBuilder("id", videoIds)
                .orderBy("dateWrite"), null);
        
        StringJoiner resTextFile = new StringJoiner(",");
        for(VideoFile vFile : list) {
            
            VideoStorage vStorage = annVS.selectRecord(ds, new SqlParamBuilder("id", vFile.storageId));
            if(vStorage == null) 
                throw new ThrowableMessage("Нет карточки хранения в базе! storageId : " + vFile.storageId);
            if(vStorage.isCartridgeArchive)
                throw new ThrowableMessage("Носители изъяты. Верните носители в систему и повторите действие! tapeId : " + vStorage.storage);
            
            Date now = new Date();
            final String tapeIdRead = vStorage.storage;
            // The stored video path is relative, so it is joined to both the view folder and the
            // volume name.
            final File viewFile = FileUtils.getFile(vsView, vFile.video);
            // путь на хранилище с именем носителя
            final File fileTapeFull = FileUtils.getFile(vStorage.storage, vFile.video);
            
            
            // Added before the branch, so files already present in the view folder are listed as
            // well.
            resTextFile.add(fileTapeFull.getPath());
            // A file already in the view folder gets no tape task. Its READ record is marked
            // CONVERT when a "_dash" folder exists, and COMPLETE otherwise.
            if(viewFile.exists()) {
                // Example: view/a/b.mp4 has its stream folder at view/a/b_dash.
                File dashDir = new File(FilenameUtils.removeExtension(viewFile.getAbsolutePath()) + "_dash");
                VideoArchiveOperation vao = new VideoArchiveOperation();
                vao.videoFileId = vFile.id;
                vao.type = VA_OperationType.READ;
                if(dashDir.exists()) {
                    vao.status = VA_OperationStatus.CONVERT;
                } else {
                    vao.status = VA_OperationStatus.COMPLETE;
                }
                vao.operDate = now;
                vao.userId = userId;
                vao.msg = "";
                vao.fullPath = viewFile.getAbsolutePath();
                ahVAO.createRecord(ds, vao, userId, true);
            } else {
                // Folders are created outside the transaction, so a rollback leaves them in place.
                FileUtils.forceMkdirParent(viewFile);
                UserTransaction ut = QTransactionManager.getOrCreateUserTransaction();
                try {
                    ut.begin();
                    VideoArchiveOperation vao = new VideoArchiveOperation();
                    vao.videoFileId = vFile.id;
                    vao.type = VA_OperationType.READ;
                    vao.status = VA_OperationStatus.NEW;
                    vao.operDate = now;
                    vao.userId = userId;
                    vao.msg = "";
                    vao.fullPath = fileTapeFull.getAbsolutePath();
                    ahVAO.createRecord(ds, vao, userId, true);
                    // The task is created after createRecord, so it carries the generated
                    // operation id.
                    TapeRunner.taskList.addTask(new TapeTask() {
                        {
                            taskId = vao.id;
                            tapeId = tapeIdRead;
                            fileDisk = viewFile;
                            fileTape = fileTapeFull;
                            command = "read";
                            vArchiveOperation = vao;
                            userID = userId;
                        }
                    });
                    ut.commit();
                    log.info("Запуск операции по чтению видео [{}]", fileTapeFull);
                } catch (Exception e)
                {
                    ut.rollback();
                    throw e;
                }
            }
        }
        TapeRunner.checkAndRunThreadDrv(); 
        return resTextFile.toString();
    }
    
    /**
     * Returns the first card in list order whose range contains the file's begin and end dates.
     * Otherwise it returns the first card, and null only for an empty list; the list must not be
     * null.
     */
    public static VideoCard findVideoCard(final List<VideoCard> list, VideoFile videoFile) {
        for(VideoCard videoCard : list) {
            if(videoCard.contain(videoFile.dateBegin, videoFile.dateEnd)) return videoCard;
        }
        if(list.size() > 0)
            return list.get(0);
        return null;
    }    
    /**
     * Ascending by free space, then total space, then name, so volumes with the least free space
     * are registered first. Each node needs all three fields, or get returns null and the call to
     * asLong fails.
     */
    private static final Comparator<ObjectNode> sortBySizeAndName = (ObjectNode lhs, ObjectNode rhs) -> new CompareToBuilder()
            .append(lhs.get("freeSpace").asLong(), rhs.get("freeSpace").asLong())
            .append(lhs.get("totalSpace").asLong(), rhs.get("totalSpace").asLong())
            .append(lhs.get("name").asText(), rhs.get("name").asText())
            .toComparison();
    
    /**
     * Adds a storage row for each volume reported by NewServerRunner whose name is not yet
     * registered. Rows are saved one by one without a transaction, so a failure leaves the rows
     * saved before it.
     */
    public static void addAuto(int userId) throws Exception {
        DataSource ds = MConnectionMgr.getDataSourceMain();
        AnnotatedHelper<VideoStorage> annVS = AnnClassHolder.getAnnClass(VideoStorage.class);
        
        List<VideoStorage> listCurrent = annVS.selectRecords(ds);
        Set<String> setVols = new HashSet<>();
        for(VideoStorage vStorage : listCurrent) {
            setVols.add(vStorage.storage);
        }
        Map<String, ObjectNode> mapVols = NewServerRunner.getMapVols();
        ArrayList<ObjectNode> filtSortList = mapVols.values().stream()
                .filter((objectNode) -> !setVols.contains(objectNode.get("name").asText()))
                .sorted(sortBySizeAndName)
                .collect(Collectors.toCollection(ArrayList::new));
        for(ObjectNode vol : filtSortList) {
            VideoStorage vs = new VideoStorage();
            vs.storage = vol.get("name").asText();
            vs.totalSpace = vol.get("totalSpace").asLong();
            // usedSpace is taken from the "userSpace" field and is left unset when the node lacks
            // that field.
            JsonNode val = vol.get("userSpace");
            if(val != null) {
                vs.usedSpace = val.asLong();
            }
            vs.freeSpace = vol.get("freeSpace").asLong();
            annVS.save(ds, vs, userId);
        }
    }

    /**
     * For each operation it counts the READ operations of the same video file. The view copy and
     * its "_dash" folder are deleted only when the count is below 2, so a file that another READ
     * still refers to is kept: one READ deletes, two keep. Every operation is then logged as
     * DELETE and removed, whatever happened on disk.
     */
    public static String delViewVideoFiles(List<Integer> videoOpIds, int userId) throws Exception {
        DataSource ds = MConnectionMgr.getDataSourceMain();
        
        AnnotatedHelper<VideoArchiveOperationExt> annVAO = AnnClassHolder.getAnnClass(VideoArchiveOperationExt.class);
        AnnotatedHelper<VideoArchiveLog> annVALog = AnnClassHolder.getAnnClass(VideoArchiveLog.class);
        
        List<VideoArchiveOperationExt> files = annVAO.selectRecordsDeep(ds, new SqlParamBuilder("id", videoOpIds), null);
        StringJoiner resTextFile = new StringJoiner(",");
        StringBuilder sbError = new StringBuilder();
        for(VideoArchiveOperationExt videoOp : files) {
            long cnt = annVAO.countRecords(ds, new SqlParamBuilder("videoFileId", videoOp.videoFileId).and("type", "READ"));
            
            // A missing path becomes the literal "null", both in the result text and in the view
            // path checked below.
            String videoFile = videoOp.videoFile != null ? videoOp.videoFile : "null";
            resTextFile.add(videoFile + " (" + cnt + ")");
            if(cnt < 2) {
                File viewFile = FileUtils.getFile(vsView, videoFile);
                File dashDir = new File(FilenameUtils.removeExtension(viewFile.getAbsolutePath()) + "_dash");
                if(dashDir.exists() && !FileUtils.deleteQuietly(dashDir))
                    sbError.append("Ошибка при очистке каталога : ").append(dashDir.getAbsolutePath()).append(".");
                
                if(viewFile.exists()) {
                    boolean cleanOK = cleanupFile(viewFile, vsView);
                    if(!cleanOK)
                        sbError.append("Ошибка при очистке файла : ").append(viewFile.getAbsolutePath()).append(".");
                }
            }
            VideoArchiveLog vaLog = new VideoArchiveLog(videoOp);
            vaLog.type = VA_OperationType.DELETE;
            annVALog.createRecord(ds, vaLog, userId, false);
            annVAO.deleteRecord(ds, new SqlParamBuilder("id", videoOp.id), userId);
        }
        // Thrown only after all records are already logged and deleted, so the message reports
        // disk failures without undoing any database change.
        if(sbError.length() > 0)
            throw new ThrowableMessage(sbError.toString());
        return resTextFile.toString();
    }
    
    public static File[] getVideoStreams(String videoName, String videoExt) {
        File viewFile = FileUtils.getFile(vsView, videoName);
        File dashDir = new File(FilenameUtils.removeExtension(viewFile.getAbsolutePath()) + "_dash");
        File[] files = dashDir.listFiles((File dir, String name) -> name.endsWith(videoExt));
        if(files != null) {
            Arrays.sort(files);
        } else {
            files = new File[0];
        }
        return files;
    }
    
    /**
     * Получить файл с экранированием имен файлов
     */
    public static File getFileEscaped(String... names) {
        // Escapes the elements in place, so an array passed in explicitly is changed for the
        // caller.
        for(int i = 0; i < names.length; i++) {
            names[i] = StrUtils.toEscapeFilename(names[i]);
        }
        return FileUtils.getFile(names);
    }

    /**
     * True only for UNC paths beginning with two backslashes.
     */
    public static boolean isNetFolder(String folder) {
        return folder.startsWith("\\\\");
    }

    /**
     * Null gives null, and a UNC path is used as given; anything else is taken relative to the
     * load root.
     */
    public static File getFullPath(String folder) {
        if(folder == null) return null;
        if(isNetFolder(folder)) {
            return new File(folder);
        }
        return new File(vsLoad, folder);
    }

    /** 
     * Ищет вначале имя, затем необязательное поле ~id. Если его вдруг нет, то ищем просто расширение
     * который будет являтся (необязательным)
     */
    private static final Pattern patName = Pattern.compile("^(.*?)(~(\\d+))?(\\.\\w*)?$");
    /**
     * Ищем ExternDisk\d+_ch\d+_
     */
    private static final Pattern patExternDisk = Pattern.compile("^ExternDisk(?:\\d+)_ch(?:\\d+)_(.{8,})$");
    /**
     * Ищем *_File0*
     */
    private static final Pattern patFileIdTime = Pattern.compile("(.*?)_File(?:\\d*)(?:.*)$");
    
    /**
     * Очищаем имя и расширение файла
     */
    public static String clearName(String fileName) {
        // Directories are dropped by getBaseName, and the two patterns run in order. Example:
        // "ExternDisk1_ch2_frontcam01_File0.mp4" gives "frontcam01_File0", then "frontcam01", and
        // finally "frontcam01.mp4".
        if(fileName == null) return null;
        String baseName = FilenameUtils.getBaseName(fileName);
        String ext = FilenameUtils.getExtension(fileName);
        Matcher m = patExternDisk.matcher(baseName);
        if(m.find()) {
            baseName = m.replaceFirst("$1");
        }
        m = patFileIdTime.matcher(baseName);
        if(m.find()) {
            baseName = m.replaceFirst("$1");
        }
        if(ext.isEmpty()) return baseName;
        return baseName + "." + ext;
    }
    
    /**
     * Чистим имя файла от лишних завихрений и вставляем ~id
     */
    public static String clearAndStampIdFileName(String fileName, int id) {
        if(fileName == null) return null;
        // An existing "~id" in the cleaned name is replaced, not added to. Example: "cam~3.mp4"
        // with id 42 gives "cam~42.mp4".
        fileName = clearName(fileName);
        
        // Находим имя и расширение
        Matcher m = patName.matcher(fileName);
        if(m.find()) {
            String name = m.group(1);
            // An extension containing a character other than a word character does not match group
            // 4 and stays part of the name.
            String ext = m.group(4);
            if(ext == null) ext = "";
            return name + "~" + id + ext;
        }
        return null;
    }
    
    private String lat2cyr(String regNum) {
        return StringUtils.replaceChars(
                regNum.toUpperCase(),
                "ABEKMHOPCTXY",
                "\u0410\u0412\u0415\u041a\u041c\u041d\u041e\u0420\u0421\u0422\u0425\u0423");
    }
    
    /**
     * Only uppercase Cyrillic letters have cases, and any other character is returned as itself,
     * so callers convert to uppercase first. One letter can become up to three Latin letters.
     */
    private static String cyr2lat(char ch) {
        switch (ch) {
            case 'А':
                return "A";
            case 'Б':
                return "B";
            case 'В':
                return "B";
            case 'Г':
                return "G";
            case 'Д':
                return "D";
            case 'Е':
                return "E";
            case 'Ё':
                return "JO";
            case 'Ж':
                return "ZH";
            case 'З':
                return "Z";
            case 'И':
                return "I";
            case 'Й':
                return "Y";
            case 'К':
                return "K";
            case 'Л':
                return "L";
            case 'М':
                return "M";
            case 'Н':
                return "H";
            case 'О':
                return "O";
            case 'П':
                return "P";
            case 'Р':
                return "R";
            case 'С':
                return "C";
            case 'Т':
                return "T";
            case 'У':
                return "Y";
            case 'Ф':
                return "F";
            case 'Х':
                return "X";
            case 'Ц':
                return "C";
            case 'Ч':
                return "CH";
            case 'Ш':
                return "SH";
            case 'Щ':
                return "SHH";
            case 'Ъ':
                return "JHH";
            case 'Ы':
                return "IH";
            case 'Ь':
                return "JH";
            case 'Э':
                return "EH";
            case 'Ю':
                return "JU";
            case 'Я':
                return "JA";
            default:
                return String.valueOf(ch);
        }
    }
    
    
    /**
     * Each character is converted to uppercase, mapped, and lower-cased again when the original
     * was lowercase: "Ж" gives "ZH" and "ж" gives "zh". The doubled capacity is only a starting
     * size for the builder. A null argument throws.
     */
    public static String cyr2lat(String s) {
        StringBuilder sb = new StringBuilder(s.length() * 2);
        for (char ch: s.toCharArray()) {
            char upCh = Character.toUpperCase(ch);
            String lat = cyr2lat(upCh);
            if (ch != upCh) {
                lat = lat.toLowerCase();
            }
            sb.append(lat);
        }
        return sb.toString();
    }
}
