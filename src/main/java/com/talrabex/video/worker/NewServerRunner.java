/*
 * Serves one request per accepted socket connection. It reads an 8-byte header (a start marker and
 * a body length), then the body, decodes the body as a JSON object and dispatches on its "act"
 * field. The operations include queueing tape writes, restarting archive operations, deleting
 * stored and view files, listing volumes and directories, cutting screenshots and clips, and
 * importing GPX tracks. Every outcome, errors included, goes into one JSON response node that is
 * sent back with the same header layout, after which the channel is closed and the NetBuffer is
 * returned to NetServer's pool. The static helpers run external commands or scan storage folders
 * and turn the results into volume maps keyed by name; "getVols" and "formatVols" use them.
 */
package com.talrabex.video.worker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fleetradar.Global;
import com.fleetradar.ann_util.AnnClassHolder;
import com.fleetradar.ann_util.AnnotatedHelper;
import com.fleetradar.annotation.json.LongEdDeserializer;
import com.fleetradar.db_utils.MConnectionMgr;
import com.fleetradar.db_utils.SqlParamBuilder;
import com.fleetradar.db_utils.q_builder.QBuilder;
import com.fleetradar.db_utils.q_builder.q_param.QParam;
import com.fleetradar.event.exceptions.ThrowableMessage;
import com.fleetradar.settings.SystemConfig;
import com.fleetradar.utils.StrUtils;
import com.talrabex.video.VideoArchiveOperationExt;
import com.talrabex.video.VideoStorageHolder;
import com.talrabex.video.convert.ConvertUtils;
import com.talrabex.video.db.ProvidingVideo;
import com.talrabex.video.db.VA_OperationStatus;
import com.talrabex.video.db.VA_OperationType;
import com.talrabex.video.db.VideoArchiveLog;
import com.talrabex.video.db.VideoArchiveOperation;
import com.talrabex.video.db.VideoFile;
import com.talrabex.video.db.VideoFileRemoveInfo;
import com.talrabex.video.db.VideoStorage;
import com.talrabex.video.db.VideoTrack;
import com.talrabex.video.gis.GpxParser;
import com.talrabex.video.gis.TrkPt;
import com.talrabex.video.queue.TapeRunner;
import com.talrabex.video.queue.TapeTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable for one request on one channel; run reuses the byte buffers, header buffer and charset
 * coder held in the supplied NetBuffer, so that buffer must not be shared with another runner
 * while run is active.
 */
public class NewServerRunner implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(NewServerRunner.class);
    /**
     * When true, the byte count of each socket read is logged at debug level.
     */
    private static boolean isDebug = false;

    /**
     * Marker compared against the first int of every request and written as the first int of every
     * reply; ByteBuffer's default big-endian order is used both ways.
     */
    private static int START_PACKET = 0x53545254; // STRT 0x53545254
    private static int END_PACKET = 0x454E442E; // END. 0x454E442E
    /**
     * The client channel; run closes it in its finally block, so each runner answers exactly one
     * request.
     */
    private SocketChannel sc;
    /**
     * Pooled buffers; run hands this object back to NetServer.poolNetBuffers when it finishes.
     */
    private NetBuffer netBuf;

    /**
     * Takes ownership of both the channel and the pooled buffer; both are released at the end of
     * run.
     */
    public NewServerRunner(SocketChannel sc, NetBuffer netBuf) {
        this.sc = sc;
        this.netBuf = netBuf;
    }

    /**
     * Replaces the channel used by run; whichever channel is set when run ends is the one that
     * gets closed.
     */
    public void setSc(SocketChannel sc) {
        this.sc = sc;
    }

    @Override
    public void run() {
        try {
            // Ждем приема преамбулы STRT
            // ------------ Блок приема запроса ----------
            Date now = new Date();
            int numRead;
            // Clearing resets position and limit so bytes left from an earlier use of this pooled
            // buffer do not count toward the header.
            netBuf.dbuf.clear();
            numRead = sc.read(netBuf.dbuf); // Reading the first bytes into netBuf.dbuf
            while (numRead != -1 && netBuf.dbuf.position() < 8) numRead = sc.read(netBuf.dbuf); // the whole header
            // Flip switches dbuf from filling to draining, so the getInt calls start at the first
            // byte received.
            netBuf.dbuf.flip();
            if(isDebug) log.debug("net read start: "+numRead);
            // Проверяем заголовок пакета
            int start_head = netBuf.dbuf.getInt();
            // On a wrong marker the request is dropped without any reply; the finally block still
            // closes the channel and returns the buffer.
            if (start_head != START_PACKET) {
                log.error("Ошибка в заголовке пакета: " + String.format("%08X", start_head));
                return;
            }
            // Чтение длинны
            int len_packet = netBuf.dbuf.getInt();

            //allocate a byte buffer to collect the incoming string-bytes
            ByteBuffer bb = ByteBuffer.allocate(len_packet);
            // Copies the body bytes that arrived together with the header. For example, if the
            // header and a 20-byte body came in one read, dbuf holds 28 bytes, 20 remain after the
            // two getInt calls, and with len_packet 20 the buffer is already full, so no further
            // reads happen. More remaining bytes than len_packet would overflow bb.
            bb.put(netBuf.dbuf);
            if(bb.remaining()>0) {
                // Reads until the declared length is filled or the peer closes; on end-of-stream
                // the loop stops early and only the bytes received so far are decoded.
                while (bb.remaining()>0) { // busy-waiting
                    if((numRead = sc.read(bb)) == -1) {
                        break;
                    }
                    if(isDebug) log.debug("net read: "+numRead);
                }
            }

            // готовимся к чтению сообщения
            bb.flip();
            // Decodes only the bytes between zero and the flipped limit, using the charset of
            // netBuf's decoder; a malformed byte sequence throws a CharacterCodingException, which
            // is an IOException and ends run without a reply.
            CharBuffer cb = netBuf.decoder.decode(bb);
            String query = cb.toString();

            // ------------- Блок ответа запроса ------------
            ObjectNode responseNode = Global.defaultJsonMapper().createObjectNode();
            // Everything from here on reports failure through the "error" field, so a reply is
            // still written when parsing or any command throws.
            try {
                ObjectNode objQuery = Global.fromJson(query,ObjectNode.class);
                // If the request has no "act" field, get returns null, asText throws, and the
                // catch below turns that into an error reply.
                String act = objQuery.get("act").asText();
                // Main data source shared by the database-backed commands; importGpxTracks writes
                // to the NAV data source instead.
                DataSource ds = MConnectionMgr.getDataSourceMain();
                switch (act){
                    // Starts writing a providing video to tape from startDate on behalf of userId
                    // and returns the files involved.
                    case "saveToTape":
                    {
                        // Получим параметры
                        int providingVideoId = objQuery.get("providingVideoId").asInt();
                        int userId = objQuery.get("userId").asInt();
                        // The date text is parsed as UTC through Global.parseDateTZ, with the
                        // current time passed as the second argument.
                        Date startDate = Global.parseDateTZ(objQuery.get("startDate").asText(), new Date(),Global.UTC);
                        // Запустим добавление файла на ленту
                        Pair<String, String> pairRes = VideoStorageHolder.startSaveToTape(providingVideoId,startDate,userId);
                        // The pair carries message text on the left, and an empty string there
                        // means no error; the right side is always put under "files", even when an
                        // error is reported.
                        String resText = pairRes.getLeft();
                        if(!resText.isEmpty()){
                            responseNode.put("error",resText);
                        }
                        responseNode.put("files", pairRes.getRight());
                    }
                    break;

                    // Restarts archive operations listed in "vaoIds" as a comma-separated string,
                    // for example "12,15". Elements for which Global.parseInt yields 0 are
                    // skipped.
                    case "restartOperation":
                    {
                        int userId = objQuery.get("userId").asInt();
                        AnnotatedHelper<VideoArchiveOperationExt> ann = AnnClassHolder.getAnnClass(VideoArchiveOperationExt.class);
                        StringJoiner resErrorIds = new StringJoiner(",");
                        String vaoIdsText = objQuery.get("vaoIds").asText();
                        for(String elm: vaoIdsText.split(",")){
                            int vaoId = Global.parseInt(elm,0);
                            if(vaoId!=0){
                                VideoArchiveOperationExt vaoExt = ann.selectRecordDeep(ds, new SqlParamBuilder("id",vaoId));
                                // Each operation is reset to NEW with a timestamped message, and
                                // only those two columns are persisted before a storage is chosen
                                // or the task is restored.
                                vaoExt.status = VA_OperationStatus.NEW;
                                vaoExt.setMsg("Рестарт: "+Global.formatDateTimeS(new Date()));
                                vaoExt.userId = userId;
                                ann.updateRecord(ds, vaoExt,userId,new String[]{"status","msg"});
                                // если не задан старый носитель то надо найти новый
                                if(vaoExt.selectedStorageId == 0) {
                                    VideoStorage vStorage = VideoStorageHolder.findVideoStorage(vaoExt.sizeFile);
                                    if (vStorage == null){
                                        vaoExt.status = VA_OperationStatus.ERROR;
                                        vaoExt.setMsg("Нет свободного ресурса с требуемым объемом: "+vaoExt.sizeFile);
                                        ann.updateRecord(ds, vaoExt,userId,new String[]{"status","msg"});
                                        // Throwing ends the whole loop: ids earlier in the list
                                        // stay restarted, later ones are not touched, and the
                                        // reply carries only this message.
                                        throw new ThrowableMessage("Нет свободного ресурса с требуемым объемом: "+vaoExt.sizeFile);
                                    }
                                    vaoExt.selectedStorageId = vStorage.id;
                                    vaoExt.storage = vStorage.storage;
                                    // Only selectedStorageId is written to the database; the
                                    // storage path is set on the in-memory object so that
                                    // restoreTask can use it.
                                    ann.updateRecord(ds, vaoExt,userId,new String[]{"selectedStorageId"});
                                }

                                // Запустим восстановление задачи
                                int res = VideoStorageHolder.restoreTask(vaoExt);
                                // A result of 0 from restoreTask counts as not started, and such
                                // ids are gathered into one error message, for example "Операции
                                // ids=(12,15) ...".
                                if(res == 0) resErrorIds.add(elm);
                            }
                        }
                        if(resErrorIds.length()>0){
                            responseNode.put("error","Операции ids=("+resErrorIds.toString()+") не были запущены или были пропущены");
                        }
                    }
                    break;

                    // Collects the integer ids from the "videoIds" JSON array and starts exporting
                    // those files for userId; the returned text goes straight into "files".
                    case "download": {
                        // Получим параметры
                        int userId = objQuery.get("userId").asInt();
                        ArrayNode jsonArray = (ArrayNode) objQuery.get("videoIds");
                        List<Integer> videoIds = new ArrayList<>();
                        for(JsonNode node:jsonArray){
                            videoIds.add(node.asInt());
                        }
                        // Запустим выгрузку файлов
                        String files = VideoStorageHolder.download(videoIds, userId);
                        responseNode.put("files", files);
                    }
                    break;

                    // Describes the source video and its DASH streams as URLs under the "vs.nginx"
                    // property. Backslashes become slashes, so videoName "a\\b.mp4" gives the URL
                    // suffix "/a/b.mp4", and the id is the bare name "b.mp4".
                    case "getVideoStreams":{
                        String videoName = objQuery.get("videoName").asText();
                        String videoExt  = objQuery.get("videoExt").asText();
                        String nginx = SystemConfig.sysProp.getProperty("vs.nginx");

                        // source
                        ObjectNode recSource = responseNode.putObject("source");
                        recSource.put("id",FilenameUtils.getName(videoName));
                        String name4Url = videoName;
                        name4Url = name4Url.replace('\\', '/');
                        recSource.put("url",nginx+"/"+name4Url);

                        // streams
                        File[] files = VideoStorageHolder.getVideoStreams(videoName,videoExt);
                        ArrayNode jsonArray = responseNode.putArray("streams");
                        for (File file : files) {
                            String name = FilenameUtils.removeExtension(file.getName());
                            // Drops the extension and then the "_dashinit" suffix, so
                            // "ch1_dashinit.mp4" gets the id "ch1".
                            name = StringUtils.removeEnd(name,"_dashinit");
                            // The path relative to VideoStorageHolder.vsView, with slashes, is
                            // appended to the base URL, which mirrors the view folder.
                            String relName = Global.relative(VideoStorageHolder.vsView, file);
                            relName = relName.replace('\\', '/');
                            String url = nginx+"/"+relName;
                            ObjectNode rec = jsonArray.addObject();
                            rec.put("id",name);
                            rec.put("url",url);
                        }
                    }
                    break;

                    // Produces a JPEG frame for one channel at a timestamp. The source is
                    // <vs.view>/<videoFile without extension>_dash/<channel>_dashinit.mp4, and the
                    // picture is written into the same _dash folder.
                    case "getScreenshot":{
                        String videoName = objQuery.get("videoFile").asText();
                        String videoNameNoExt = FilenameUtils.removeExtension(objQuery.get("videoFile").asText());
                        String timestamp = objQuery.get("timestamp").asText();
                        String channel = objQuery.get("channel").asText();

                        String viewFolder = SystemConfig.sysProp.getProperty("vs.view");
                        String nginx = SystemConfig.sysProp.getProperty("vs.nginx");
                        File dashDir = new File(viewFolder,videoNameNoExt+"_dash");
                        File fileVideoCh = new File(dashDir,channel+"_dashinit.mp4");

                        // source
                        ObjectNode recSource = responseNode.putObject("source");
                        // The picture name combines the base name, channel and timestamp, for
                        // example "cam_2_00-01-05.jpg", and is passed through
                        // StrUtils.toEscapeFilename before use.
                        String namePicture = StrUtils.toEscapeFilename(FilenameUtils.getName(videoNameNoExt)+"_"+channel+"_"+timestamp+".jpg");
                        File filePicture = new File(dashDir,namePicture);
                        // Both the source channel file and the target picture must resolve, after
                        // canonicalisation, to paths under the view folder; otherwise the request
                        // fails with this message and no file is read or written.
                        if(!isInsideDir(new File(viewFolder), fileVideoCh) || !isInsideDir(new File(viewFolder), filePicture)) {
                            throw new ThrowableMessage("Недопустимое имя файла: "+videoName);
                        }
                        // An existing picture with the same name is reused, so a repeated request
                        // for the same channel and timestamp runs ffmpeg only once.
                        if(!filePicture.exists()) {
                            ConvertUtils.ffmpegExtractScreenshot(fileVideoCh, filePicture, timestamp);
                        }
                        // Получим относительный путь
                        Path pathBase = Paths.get(viewFolder);
                        // Both paths come from viewFolder, so relativize yields the part below it,
                        // for example "cam_dash/cam_2_10.jpg". It is joined with a backslash that
                        // the replace below turns into a slash, giving
                        // "<vs.nginx>/cam_dash/cam_2_10.jpg".
                        Path pathRelative = pathBase.relativize(filePicture.toPath());
                        String pictureName = nginx+"\\"+pathRelative;
                        recSource.put("id",FilenameUtils.getName(videoName));
                        String name4Url = pictureName;
                        name4Url = name4Url.replace('\\', '/');
                        recSource.put("url",name4Url);
                    }
                    break;

                    // Same layout as getScreenshot, but cuts the range from timeStart to timeEnd
                    // of one channel into an MP4 clip.
                    case "getClip":{
                        String videoName = objQuery.get("videoFile").asText();
                        String videoNameNoExt = FilenameUtils.removeExtension(objQuery.get("videoFile").asText());
                        String timeStart = objQuery.get("timeStart").asText();
                        String timeEnd = objQuery.get("timeEnd").asText();
                        String channel = objQuery.get("channel").asText();

                        String viewFolder = SystemConfig.sysProp.getProperty("vs.view");
                        String nginx = SystemConfig.sysProp.getProperty("vs.nginx");
                        File dashDir = new File(viewFolder,videoNameNoExt+"_dash");
                        File fileVideoCh = new File(dashDir,channel+"_dashinit.mp4");

                        // source
                        ObjectNode recSource = responseNode.putObject("source");
                        // The clip name carries the range, for example "cam_2_10-20.mp4", so each
                        // distinct range gets its own cached file.
                        String nameClip = StrUtils.toEscapeFilename(FilenameUtils.getName(videoNameNoExt)+"_"+channel+"_"+timeStart+"-"+timeEnd+".mp4");
                        File fileClip = new File(dashDir,nameClip);
                        // The same canonical-path check against the view folder as for
                        // screenshots, applied to both the source and the clip.
                        if(!isInsideDir(new File(viewFolder), fileVideoCh) || !isInsideDir(new File(viewFolder), fileClip)) {
                            throw new ThrowableMessage("Недопустимое имя файла: "+videoName);
                        }
                        // The clip is only cut with mp4box when no file of that name exists yet;
                        // an existing one is returned as is.
                        if(!fileClip.exists()) {
                            ConvertUtils.mp4boxClip(fileVideoCh, fileClip, timeStart, timeEnd);
                        }
                        // Получим относительный путь
                        Path pathBase = Paths.get(viewFolder);
                        Path pathRelative = pathBase.relativize(fileClip.toPath());
                        String clipName = nginx+"\\"+pathRelative;
                        recSource.put("id",FilenameUtils.getName(videoName));
                        String name4Url = clipName;
                        name4Url = name4Url.replace('\\', '/');
                        recSource.put("url",name4Url);
                    }
                    break;

                    // Returns only the configured "vs.nginx" base, which clients combine with
                    // relative paths themselves.
                    case "getVideoFolder":{
                        // source
                        String nginx = SystemConfig.sysProp.getProperty("vs.nginx");
                        responseNode.put("folder", nginx);
                    }
                    break;

                    // Deletes view copies for the given ids. Before that, any queued tape task for
                    // each id is removed from the TapeRunner queue, together with the task
                    // registered under the negated taskId, if there is one.
                    case "delViewVideoFiles":{
                        // Получим параметры
                        int userId = objQuery.get("userId").asInt();
                        ArrayNode jsonArray = (ArrayNode) objQuery.get("videoIds");
                        List<Integer> videoIds = new ArrayList<>();
                        for(JsonNode node:jsonArray){
                            int vaoId = node.asInt();
                            videoIds.add(vaoId);
                            // Если задание в очереди, удалим его
                            TapeTask task = TapeRunner.getTaskId(vaoId);
                            if(task!=null){
                                TapeRunner.removeTask(task);
                                TapeTask backupTask = TapeRunner.getTaskId(-task.taskId);
                                if(backupTask!=null) TapeRunner.removeTask(backupTask);
                            }
                        }

                        // Удалим файлы для просмотра
                        String files = VideoStorageHolder.delViewVideoFiles(videoIds, userId);
                        responseNode.put("files", files);
                    }
                    break;

                    // Deletes stored video files together with their database records and adjusts
                    // the storage space counters. "saveRemoveInfo" is true when the field is
                    // absent.
                    case "delStorageVideoFiles":{
                        // Получим параметры
                        int userId = objQuery.get("userId").asInt();
                        boolean saveRemoveInfo = objQuery.get("saveRemoveInfo") == null || objQuery.get("saveRemoveInfo").asBoolean();
                        ArrayNode jsonArray = (ArrayNode) objQuery.get("videoIds");
                        List<Integer> videoIds = new ArrayList<>();
                        jsonArray.forEach(node -> videoIds.add(node.asInt()));

                        AnnotatedHelper<VideoFile> annVideoFile = AnnClassHolder.getAnnClass(VideoFile.class);
                        AnnotatedHelper<VideoStorage> annVideoStorage = AnnClassHolder.getAnnClass(VideoStorage.class);
                        AnnotatedHelper<ProvidingVideo> annProvidingVideo = AnnClassHolder.getAnnClass(ProvidingVideo.class);
                        AnnotatedHelper<VideoFileRemoveInfo> annVideoFileRemoveInfo = AnnClassHolder.getAnnClass(VideoFileRemoveInfo.class);
                        AnnotatedHelper<VideoArchiveOperationExt> annVAO = AnnClassHolder.getAnnClass(VideoArchiveOperationExt.class);
                        AnnotatedHelper<VideoArchiveLog> annVALog = AnnClassHolder.getAnnClass(VideoArchiveLog.class);

                        // The files, their storages and their providing-video rows are each loaded
                        // in one query by id list and indexed by id, which avoids one query per
                        // file in the loop.
                        List<VideoFile> listVideo = annVideoFile.selectRecordsDeep(ds,new SqlParamBuilder("id",videoIds),null);
                        List<Integer> listStorageIds = listVideo.stream().mapToInt(value -> value.storageId).boxed().collect(Collectors.toList());
                        List<VideoStorage> listStorage = annVideoStorage.selectRecords(ds,new SqlParamBuilder("id",listStorageIds),null);
                        Map<Integer, VideoStorage> mapStorage = listStorage.stream().collect(Collectors.toMap(o1 -> o1.id, Function.identity()));

                        List<Integer> listProvidingIds = listVideo.stream().mapToInt(value -> value.providingVideoId).boxed().collect(Collectors.toList());
                        List<ProvidingVideo> listProviding = annProvidingVideo.selectRecords(ds, new SqlParamBuilder("id",listProvidingIds),null);
                        Map<Integer, ProvidingVideo> mapProviding = listProviding.stream().collect(Collectors.toMap(o1 -> o1.id, Function.identity()));

                        StringBuilder errorText = new StringBuilder();
                        StringJoiner resTextFile = new StringJoiner(",");

                        for (VideoFile vFile:listVideo){
                            // Only files with a storage id above 0 have a file on disk and
                            // counters to adjust; the others just lose their database record.
                            if(vFile.storageId>0) {
                                VideoStorage storage = mapStorage.get(vFile.storageId);
                                File storageDir = new File(storage.storage);
                                File file = new File(storageDir, vFile.video);
                                resTextFile.add(file.getPath());
                                // A failed cleanup is recorded, but the loop carries on deleting
                                // records, so the reply can report an error while the records are
                                // already gone.
                                if (!VideoStorageHolder.cleanupFile(file,storageDir)) {
                                    errorText.append(file.getAbsolutePath()).append(";");
                                    // errorText accumulates across files, so this log line repeats
                                    // earlier failures as well.
                                    log.error("Ошибка при удалении файлов для просмотра: {}", errorText.toString());
                                }
                                // Необходимо удалить записи об операциях
                                List<VideoArchiveOperationExt> listVAO = annVAO.selectRecordsDeep(ds, new SqlParamBuilder("videoFileId",vFile.id),null);
                                try {
                                    for (VideoArchiveOperationExt videoOp : listVAO) {
                                        VideoArchiveLog vaLog = new VideoArchiveLog(videoOp);
                                        vaLog.type = VA_OperationType.DELETE;
                                        annVALog.createRecord(ds, vaLog, userId, false);
                                        annVAO.deleteRecord(ds, new SqlParamBuilder("id",videoOp.id),userId);

                                        // DASH
                                        File viewFile = FileUtils.getFile(VideoStorageHolder.vsView,videoOp.videoFile);
                                        File dashDir = new File(FilenameUtils.removeExtension(viewFile.getAbsolutePath())+"_dash");
                                        if (dashDir.exists() && !FileUtils.deleteQuietly(dashDir)) {
                                            log.error("Ошибка при очистке каталога : {}", dashDir.getAbsolutePath());
                                        }
                                        VideoStorageHolder.cleanupFile(viewFile,VideoStorageHolder.vsView);
                                    }
                                }catch (Exception e){
                                    log.error("Ошибка при удалении файлов для просмотра", e);
                                    errorText.append("Ошибка при удалении файлов для просмотра. Error: ").append(e.getMessage());
                                }

                                annVideoFile.deleteRecord(ds,vFile,userId);
                                // Надо сохранить инфу
                                ProvidingVideo pv = mapProviding.get(vFile.providingVideoId);
                                // Removal info is kept only when requested and when the
                                // providing-video row was found.
                                if(saveRemoveInfo && pv!=null) {
                                    VideoFileRemoveInfo vfRemInfo = new VideoFileRemoveInfo(vFile,pv,userId);
                                    annVideoFileRemoveInfo.save(ds,vfRemInfo,userId);
                                }

                                // Counters change on the shared map entry, so several files on one
                                // storage add up. For example, files of 100 and 50 bytes raise
                                // freeSpace by 150 before the single update after the loop.
                                storage.freeSpace += vFile.sizeFile;
                                storage.usedSpace -= vFile.sizeFile;
                                storage.lastAccess = new Date();
                            } else {
                                // Для предотвращения отсутствия хранилища - удалим запись
                                annVideoFile.deleteRecord(ds,vFile,userId);
                            }
                        }

                        // Each storage touched is written once, limited to the three counter
                        // columns.
                        for(VideoStorage storage: mapStorage.values()){
                            annVideoStorage.updateRecord(ds,storage,userId,new String[]{"freeSpace","usedSpace","lastAccess"});
                        }

                        // The response lists every storage path that was tried under "files", and
                        // lists failures under "error" only if any occurred.
                        if(StringUtils.isNotEmpty(errorText.toString())) {
                            responseNode.put("error", "Ошибка при удалении файлов с носителя: " + errorText);
                        }
                        responseNode.put("files",resTextFile.toString());
                    }
                    break;

                    // A failing volume scan still yields an empty "vols" array next to the error.
                    case "getVols":
                    {
                        Map<String, ObjectNode> mapVols = null;
                        try {
                            mapVols = getMapVols();
                        } catch (Exception e) {
                            log.error("Ошибка при опросе списка носителей", e);
                            responseNode.put("error", "Ошибка при опросе списка носителей" + e.getMessage());
                        }

                        // Сформируем ответ
                        ArrayNode jsonArray = responseNode.putArray("vols");
                        if(mapVols != null) {
                            for(ObjectNode obj:mapVols.values()){
                                jsonArray.add(obj);
                            }
                        }
                    }
                    break;

                    // Lists directories whose names start with the last part of "dirPattern",
                    // ignoring case, for use as path completion. With "/data/ar", the folder
                    // "/data" is searched for names starting with "ar".
                    case "getDirs":
                    {
                        String txtPattern = objQuery.get("dirPattern").asText();
                        if(StringUtils.isBlank(txtPattern)) txtPattern = "";
                        File dirPattern = new File(txtPattern);
                        ArrayNode jsonArray = responseNode.putArray("dirs");
                        String pattern;
                        File parentDir = dirPattern.getParentFile();
                        // A pattern without a parent is either an existing directory, listed in
                        // full, or a name prefix searched in VideoStorageHolder.vsLtfs. A blank
                        // pattern becomes new File(""), which does not exist, so every subfolder
                        // of vsLtfs is listed.
                        if(parentDir==null){
                            // Проверим точное совпадение pattern
                            if(dirPattern.exists()){
                                parentDir = dirPattern;
                                pattern = "";
                            } else {
                                parentDir = VideoStorageHolder.vsLtfs;
                                pattern = dirPattern.getName();
                            }
                        } else {
                            pattern = dirPattern.getName();
                        }
                        if(parentDir!=null && parentDir.exists()) {
                            // The cast selects the listFiles overload that takes a FileFilter,
                            // since the Commons IO filter type also implements FilenameFilter.
                            File[] list = parentDir.listFiles((java.io.FileFilter) new AndFileFilter(new PrefixFileFilter(pattern, IOCase.INSENSITIVE), DirectoryFileFilter.INSTANCE));
                            if (list != null && list.length>0) {
                                for (File dir : list) {
                                    ObjectNode obj = jsonArray.addObject();
                                    String name = FilenameUtils.normalizeNoEndSeparator(dir.getAbsolutePath());
                                    obj.put("name", name);
                                    obj.put("status", "OK");
                                }
                            }
                        } else {
                            // When the parent folder does not exist, the file system roots are
                            // offered instead.
                            File[] list = File.listRoots();
                            if (list != null && list.length>0) {
                                for (File dir : list) {
                                    ObjectNode obj = jsonArray.addObject();
                                    String name = FilenameUtils.normalizeNoEndSeparator(dir.getAbsolutePath());
                                    obj.put("name", name);
                                    obj.put("status", "OK");
                                }
                            }
                        }
                    }
                    break;

                    // Reports used, free and total bytes for "dir". With an existing parent, used
                    // is the size of the folder's contents and the two other figures come from its
                    // file store; otherwise used is total minus free for the whole volume.
                    case "getDirsSize":
                    {
                        File dir = new File(objQuery.get("dir").asText());
                        ObjectNode obj = responseNode.putObject("dirSize");
                        File parentDir = dir.getParentFile();
                        if(parentDir!=null && parentDir.exists()) {
                            String name = FilenameUtils.normalizeNoEndSeparator(dir.getAbsolutePath());
                            obj.put("name",name);
                            Path path = Paths.get(dir.getAbsolutePath());
                            // getUsableSpace counts only space available to this JVM, so free plus
                            // used need not equal the total.
                            long freeSpace = Files.getFileStore(path).getUsableSpace();
                            long totalSpace = Files.getFileStore(path).getTotalSpace();
                            long usedSpace = FileUtils.sizeOfDirectory(dir);
                            obj.put("usedSpace", usedSpace);
                            obj.put("freeSpace", freeSpace);
                            obj.put("totalSpace", totalSpace);
                            obj.put("status", "OK");
                        } else {
                            String name = FilenameUtils.normalizeNoEndSeparator(dir.getAbsolutePath());
                            obj.put("name",name);
                            long freeSpace = dir.getFreeSpace();
                            long totalSpace = dir.getTotalSpace();
                            long usedSpace = totalSpace - freeSpace;
                            obj.put("usedSpace", usedSpace);
                            obj.put("freeSpace", freeSpace);
                            obj.put("totalSpace", totalSpace);
                            obj.put("status", "OK");
                        }
                    }
                    break;

                    // Wipes a storage volume. In "ltfs" mode the format command runs; otherwise
                    // the folder is emptied. The new figures are returned, and lastWrite and
                    // lastAccess are cleared.
                    case "formatVols":
                    {
                        AnnotatedHelper<VideoStorage> annVS = AnnClassHolder.getAnnClass(VideoStorage.class);
                        int userId = objQuery.get("userId").asInt();

                        int videoStorageId = objQuery.get("videoStorageId").asInt();
                        VideoStorage vs = annVS.selectRecord(ds, new SqlParamBuilder("id",videoStorageId));

                        try {
                            if("ltfs".equalsIgnoreCase(VideoStorageHolder.vsFileMode)) {
                                ltfsFormat(vs);
                            } else {
                                diskErase(vs);
                            }
                            responseNode.put("storage", vs.storage);
                            responseNode.put("freeSpace", vs.freeSpace);
                            responseNode.put("usedSpace", vs.usedSpace);
                            responseNode.put("totalSpace", vs.totalSpace);
                            vs.lastWrite = null;
                            vs.lastAccess = null;
                            // Unlike the other updates, no column list is passed here, so the
                            // whole record is written.
                            annVS.updateRecord(ds,vs,userId);
                        } catch (Exception e) {
                            log.error("Ошибка при очистке носителя", e);
                            responseNode.put("error", "Ошибка при очистке носителя" + e.getMessage());
                        }
                    }
                    break;

                    // Passes only the user id to VideoStorageHolder.addAuto; the reply stays empty
                    // unless that call throws.
                    case "addAuto":
                    {
                        int userId = objQuery.get("userId").asInt();
                        VideoStorageHolder.addAuto(userId);
                    }
                    break;

                    // Reports usable space on the load folder's volume and the byte size of the
                    // load, limbo and view folders, so a client can see how the work area is
                    // filled.
                    case "getWorkspace":
                        try {
                            Path path = Paths.get(VideoStorageHolder.vsLoad.getAbsolutePath());
                            long freeSpace = Files.getFileStore(path).getUsableSpace();
                            long usedLoad = FileUtils.sizeOfDirectory(VideoStorageHolder.vsLoad);
                            long usedLimbo = FileUtils.sizeOfDirectory(VideoStorageHolder.vsLimbo);
                            long usedView = FileUtils.sizeOfDirectory(VideoStorageHolder.vsView);
                            responseNode.put("freeSpace", freeSpace);
                            responseNode.put("usedLoad", usedLoad);
                            responseNode.put("usedLimbo", usedLimbo);
                            responseNode.put("usedView", usedView);
                        } catch (Exception e) {
                            log.error("Ошибка при получении свободного места рабочих каталогов", e);
                            responseNode.put("error", "Ошибка при получении свободного места рабочих каталогов" + e.getMessage());
                        }
                    break;

                    // Answers "result": true only when the path exists; otherwise only "error" is
                    // set, with no "result" field.
                    case "checkNetPath":
                        try {
                            String netPath = objQuery.get("netPath").asText();
                            File remotePath = new File(netPath);
                            if (remotePath.exists()) {
                                responseNode.put("result", true);
                            } else {
                                responseNode.put("error", "Ресурс недоступен: "+netPath);
                            }
                        } catch (Exception e) {
                            log.error("Ошибка при проверке доступности сетевого пути", e);
                            responseNode.put("error", "Ошибка при проверке доступности сетевого пути" + e.getMessage());
                        }
                        break;

                    // Lists files under a folder recursively, filtered by the name endings given
                    // in "fileExt". An empty array means every file.
                    case "filesForImport":
                        try {
                            String folder = objQuery.get("folder").asText();
                            ArrayNode jsonArrayExt = (ArrayNode) objQuery.get("fileExt");
                            // Формируем пакет расширений для фильтра
                            String[] exts = null;
                            if(jsonArrayExt.size()>0) {
                                List<String> listExt = new ArrayList<>();
                                for (JsonNode node : jsonArrayExt) {
                                    listExt.add(node.asText());
                                }
                                exts = listExt.toArray(new String[0]);
                            }

                            IOFileFilter filter;
                            if(exts!=null){
                                // Endings are matched against the end of the name while ignoring
                                // case, so "MP4" also matches "clip.mp4".
                                filter = new SuffixFileFilter(exts,IOCase.INSENSITIVE);
                            }else {
                                filter = TrueFileFilter.INSTANCE;
                            }
                            // Путь к каталогу
                            File path = VideoStorageHolder.getFullPath(folder);
                            Collection<File> files = FileUtils.listFiles(path,filter,TrueFileFilter.INSTANCE);
                            ArrayNode jsonArray = responseNode.putArray("files");
                            for (File file:files){
                                ObjectNode obj = jsonArray.addObject();
                                // The folder prefix is cut out of the absolute path, so
                                // "/in/a/b.gpx" under "/in" is reported as "/a/b.gpx", keeping its
                                // leading separator.
                                obj.put("file",file.getAbsolutePath().replace(path.getAbsolutePath(),""));
                                obj.put("size",file.length());
                            }
                        } catch (Exception e) {
                            log.error("Ошибка при проверке доступности пути", e);
                            responseNode.put("error", "Ошибка при проверке доступности пути" + e.getMessage());
                        }
                        break;

                    // Parses the listed GPX files into track points for one providing video and
                    // stores them in the NAV database.
                    case "importGpxTracks":
                        try {
                            ArrayList<VideoTrack> points = new ArrayList<>();
                            int userId = objQuery.get("userId").asInt();
                            int providingVideoId = objQuery.get("providingVideoId").asInt();

                            String folder = objQuery.get("folder").asText();
                            File path = VideoStorageHolder.getFullPath(folder);
                            ArrayNode files = (ArrayNode) objQuery.get("files");
                            int pointsImported = 0;
                            for(JsonNode file:files) {
                                File gpxFile = new File(path,file.asText());
                                // Every file name must resolve inside the chosen folder; one bad
                                // name aborts the whole import before anything is stored.
                                if(!isInsideDir(path, gpxFile)) {
                                    throw new ThrowableMessage("Недопустимое имя файла: "+file.asText());
                                }
                                try(FileInputStream fileStream = new FileInputStream(gpxFile)) {
                                    GpxParser gpxParser = new GpxParser(fileStream);
                                    TrkPt trkPt;
                                    while ((trkPt = gpxParser.nextTrkPt()) != null) {
                                        pointsImported++;
                                        VideoTrack point = new VideoTrack();
                                        point.providingVideoId = providingVideoId;
                                        point.lon = trkPt.getLon();
                                        point.lat = trkPt.getLat();
                                        // Points with a latitude or longitude of exactly 0 are
                                        // skipped, but they are counted before the check, so
                                        // "pointsImported" counts all parsed points, not only
                                        // stored ones.
                                        if (point.lat == 0.0 || point.lon == 0.0) continue;
                                        point.teleTime = trkPt.getDatetime();
                                        points.add(point);
                                    }
                                }
                            }
                            // Points are inserted in one batch only after every file has been
                            // parsed, so an error in any file leaves the database untouched.
                            if(pointsImported>0) {
                                AnnotatedHelper<VideoTrack> ah = AnnClassHolder.getAnnClass(VideoTrack.class);
                                ah.createRecords(MConnectionMgr.getDataSourceNAV(), points,userId);
                            }
                            responseNode.put("pointsImported",pointsImported);
                        } catch (Exception e) {
                            log.error("Ошибка при загрузке треков", e);
                            responseNode.put("error", "Ошибка при загрузке треков" + e.getMessage());
                        }
                        break;

                    // Makes sure the folder exists. A missing network path is reported as an
                    // error, while a missing local path is created together with its parents.
                    case "changeFolder":
                        try {
                            String folder = objQuery.get("folder").asText();
                            File dir = VideoStorageHolder.getFullPath(folder);
                            if(!dir.exists()) {
                                if(VideoStorageHolder.isNetFolder(folder)){
                                    responseNode.put("error", "Указанный сетевой путь не существует: "+folder);
                                }else {
                                    dir.mkdirs();
                                }
                            }
                        } catch (Exception e) {
                            log.error("Ошибка при проверке доступности пути", e);
                            responseNode.put("error", "Ошибка при проверке доступности пути" + e.getMessage());
                        }
                        break;

                    case "getLoadPath":
                        responseNode.put("loadPath", VideoStorageHolder.vsLoad.getAbsolutePath());
                        break;

                    case "getVersion":
                        responseNode.put("version", VideoWorkerMain.getVersion());
                        break;

                    // Sums the disk use of view copies and their "_dash" folders for this user's
                    // READ operations in CONVERT or COMPLETE status; the aliases o and f in the
                    // SQL are bound to the two classes by the of calls.
                    case "userVideoSize":
                    {
                        int userId = objQuery.get("userId").asInt();
                        List<VideoFile> videoFiles = QBuilder.of(VideoFile.class,"f")
                                .of(VideoArchiveOperation.class,"o")
                                .sql("SELECT f.* FROM o, f WHERE o.video_File_Id=f.id AND o.type='READ' AND o.user_Id=:userId AND (o.status='CONVERT' OR o.status='COMPLETE')", QParam.of("userId",userId))
                                .fetchClass(VideoFile.class);
                        long size = 0;
                        for(VideoFile f: videoFiles){
                            File file = new File(VideoStorageHolder.vsView,f.video);
                            // Files already gone from the view folder add nothing, and neither
                            // does a missing DASH folder.
                            if(file.exists()){
                                size = size + file.length();
                            }

                            // DASH
                            File dashDir = new File(FilenameUtils.removeExtension(file.getAbsolutePath())+"_dash");
                            if (dashDir.exists()) {
                                size = size + FileUtils.sizeOfDirectory(dashDir);
                            }
                        }
                        responseNode.put("userVideoSize", size);
                    }
                    break;


                    // An unrecognised act still gets a normal reply, with only an error message.
                    default:
                        responseNode.put("error", "Неизвестная команда act: "+act);
                }
            } catch (Exception e) {
                log.error("Ошибка при обработке команды", e);
                // The reply text is the exception message plus one frame of the root cause's
                // trace, namely the element after its first line.
                String[] trace = ExceptionUtils.getRootCauseStackTrace(e);
                String textError = ExceptionUtils.getMessage(e);
                if(trace.length>1) textError = textError+"Stack:"+trace[1];
                responseNode.put("error", textError);
            }

            // Формирем ответ и отправляем
            String resultJson = responseNode.toString();
            // Длинна
            ByteBuffer bout = netBuf.encoder.encode(CharBuffer.wrap(resultJson));
            // The pooled header buffer is cleared, filled with the marker and the length, and
            // flipped, so exactly 8 bytes go out before the body.
            netBuf.bout_head.clear();
            netBuf.bout_head.putInt(START_PACKET);
            netBuf.bout_head.putInt(bout.remaining());
            netBuf.bout_head.flip();
            sc.write(netBuf.bout_head);
            sc.write(bout);
            // Текст
            log.info(sc.socket().getInetAddress()+"@"+Thread.currentThread().getName()+ " : " + Global.formatDateTimeS(now) + " " + query + " => " + resultJson);
        } catch (IOException e) {
            // Socket and decoding errors only reach standard error, and the client gets no reply.
            e.printStackTrace();
        } finally {
            // Close and pool return run on every path, including the early return on a bad header.
            try {
                sc.close();
            } catch (IOException e){
                log.error("Error sc.close()",e);
            }
            try {
                // The buffer goes back to the pool here and nowhere else; any failure while
                // returning it is ignored.
                if(null != netBuf) NetServer.poolNetBuffers.returnObject(netBuf);
            } catch (Exception e){
                // Ignore
            }
        }
    }

    /**
     * In "ltfs" mode volumes come from parsing the output of the configured listing command run in
     * the app's "bat" folder; otherwise each subfolder of vsLtfs is treated as a volume.
     */
    public static Map<String, ObjectNode> getMapVols() throws Exception {
        Map<String, ObjectNode> mapVols;
        if("ltfs".equalsIgnoreCase(VideoStorageHolder.vsFileMode)){
            List<String> listLines = runCmd(new File(Global.getAppConfigPath(), "bat"), VideoStorageHolder.vsFileModeCmd);
            mapVols = convertListCMDToMap(listLines);
        } else {
            mapVols = diskToMap();
        }
        return mapVols;
    }

    /**
     * Runs a command line and returns its standard output lines, decoded as cp866. Standard error
     * is discarded and all of standard output is read before waiting, so the process cannot stall
     * on a full pipe. The lines are returned whatever the exit status, and callers judge success
     * from the text, as checkFormat does.
     */
    public static List<String> runCmd(File workDir, String cmd) throws Exception {
        if (cmd.contains(".bat")) cmd = "cmd /c " + cmd;
        // Splitting on single whitespace characters means arguments cannot contain spaces. For
        // example, "formatLtfs.bat VOL1" becomes "cmd", "/c", "formatLtfs.bat", "VOL1".
        String[] args = cmd.split("\\s");
        ProcessBuilder builder = new ProcessBuilder(args).directory(workDir);
        builder.redirectError(ProcessBuilder.Redirect.DISCARD); // not read: discarded so the tool can't block on it
        Process process = builder.start();
        log.info("Run cmd:"+String.join(" ",args));
        ArrayList<String> res = new ArrayList<>();
        try (
                InputStream inputStream = process.getInputStream();
                InputStreamReader streamReader = new InputStreamReader(inputStream, "cp866");
                BufferedReader bufferedReader = new BufferedReader(streamReader);
        ) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.info(line);
                res.add(line);
            }
        }
        // Waiting only after stdout reaches end of stream means the method returns once the
        // process has exited.
        process.waitFor();
        return res;
    }

    //         0       1        2           3            4            5
    //LTO-1 -> Location: VDX005L1, Address: 1500, Capacity: 237.7 GiB, Remaining: 195.8 GiB, Status: Provisionally mounted.
    private static Pattern patLtfs = Pattern.compile("^(.*) -> Location: (.*),\\s*Address:\\s*(.*), Capacity:\\s*(.*), Remaining:\\s*(.*), Status:\\s*(.*)$");

    // Разбираем строки и получаем список носителей
    private static Map<String,ObjectNode> convertListCMDToMap(List<String> listLine) throws Exception {
        // Insertion order follows the command output, and a repeated volume name keeps only its
        // last line.
        LinkedHashMap<String, ObjectNode> map = new LinkedHashMap<>();
        for (String line : listLine) {
            Matcher m = patLtfs.matcher(line);
            // проверяем статус
            if(m.find()){
                ObjectNode obj = Global.defaultJsonMapper().createObjectNode();
                String name = m.group(2);
                obj.put("name",name);
                obj.put("totalSpace",LongEdDeserializer.toBytes(m.group(4)));
                obj.put("freeSpace",LongEdDeserializer.toBytes(m.group(5)));
                obj.put("status",m.group(6));
                map.put(name,obj);
            }
        }
        return map;
    }

    private static Pattern formatLtfs = Pattern.compile("^Tape (.*) successfully formatted$");
    /**
     * Returns true only if some output line reports this exact volume as formatted, comparing
     * names without regard to case.
     */
    private static boolean checkFormat(List<String> listLine, String vol) throws Exception {
        //         0
        //Tape VDX005L1 successfully formatted
        for (String line : listLine) {
            Matcher m = formatLtfs.matcher(line);
            // проверяем статус
            if(m.find()){
                String name = m.group(1);
                if(name.equalsIgnoreCase(vol)) return true;
            }
        }
        return false;
    }

    /**
     * Each subfolder of vsLtfs stands for a volume named by its normalised absolute path. Total is
     * usable free space plus the folder's contents, so 40 GB free and 10 GB used give 50 GB. A
     * missing or empty folder yields an empty map.
     */
    private static Map<String,ObjectNode> diskToMap() throws Exception {
        LinkedHashMap<String, ObjectNode> map = new LinkedHashMap<>();
        File[] list =  VideoStorageHolder.vsLtfs.listFiles(File::isDirectory);
        if (list == null || list.length==0) return map;
        for (File dir : list) {
            ObjectNode obj = Global.defaultJsonMapper().createObjectNode();
            String name = FilenameUtils.normalizeNoEndSeparator(dir.getAbsolutePath());
            obj.put("name",name);
            Path path = Paths.get(dir.getAbsolutePath());
            long freeSpace = Files.getFileStore(path).getUsableSpace();
            long usedSpace = FileUtils.sizeOfDirectory(dir);
            obj.put("totalSpace", freeSpace+usedSpace);
            obj.put("freeSpace", freeSpace);
            obj.put("status","OK");
            map.put(name,obj);
        }
        return map;
    }

    /**
     * Formatting is refused for storages marked isCartridgeArchive. Success is judged from the
     * command output, after which the volume list is read again to refresh the three space figures
     * on vs, with used equal to total minus free.
     */
    private static void ltfsFormat(VideoStorage vs) throws Exception {
        if(vs.isCartridgeArchive) throw new ThrowableMessage("Нельзя форматировать при наличии изъятых носителей.");
        String cmd = SystemConfig.sysProp.getProperty("vs.cmd.format", "formatLtfs.bat");
        String vol = vs.storage;
        String cmdMain = cmd + " " + vol;
        List<String> listLines = NewServerRunner.runCmd(new File(Global.getAppConfigPath(), "bat"), cmdMain);
        if(!checkFormat(listLines,vol)){
            throw new ThrowableMessage("Ошибка при форматировании носителя:"+vol+" Out:"+String.join("\n",listLines));
        }
        Map<String, ObjectNode> vols = NewServerRunner.getMapVols();
        ObjectNode v = vols.get(vs.storage);
        vs.freeSpace = v.get("freeSpace").asLong();
        vs.usedSpace = v.get("totalSpace").asLong() - v.get("freeSpace").asLong();
        vs.totalSpace = v.get("totalSpace").asLong();
    }

    /**
     * Both paths are made canonical, which resolves "..", "." and symbolic links. Path.startsWith
     * compares whole name elements, so "/view2/x" is not inside "/view". Canonicalisation errors
     * are thrown as IOException.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        Path basePath = baseDir.getCanonicalFile().toPath();
        return file.getCanonicalFile().toPath().startsWith(basePath);
    }

    // Файлы удаляются из vs.storage
    private static void diskErase(VideoStorage vs) throws Exception {
        // Storages marked isCartridgeArchive are left unchanged without an error. Otherwise the
        // folder's contents are deleted while the folder itself stays, and the space figures are
        // recalculated in the same way as in diskToMap.
        if(!vs.isCartridgeArchive) {
            File dir = new File(vs.storage);
            FileUtils.cleanDirectory(dir);
            Path path = Paths.get(dir.getAbsolutePath());
            long freeSpace = Files.getFileStore(path).getUsableSpace();
            long usedSpace = FileUtils.sizeOfDirectory(dir);
            vs.freeSpace = freeSpace;
            vs.usedSpace = usedSpace;
            vs.totalSpace = freeSpace + usedSpace;
        }
    }

}
